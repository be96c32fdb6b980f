/*
 * Starts Main in a separate JVM with a config file from /headless/ and checks its exit code and
 * stderr for each refusal case. A separate in-process test checks that an absolute logPath gives
 * the full log pattern and that its folder is created.
 */
package info.jalralor.bankservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import info.jalralor.bankservice.config.CommonConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The headless start (Main conf-file=...) refuses to run, with the exit codes ServiceHelper gives,
 * in a child JVM whose project directory (APP_HOME) is a fresh folder.
 */
class HeadlessStartTest {

    @TempDir
    Path home;

    /**
     * Each row gives the config file under /headless/, the expected exit code and a text the
     * child's stderr must contain.
     */
    @ParameterizedTest
    @CsvSource({
            "missing.json,          150, Cannot read config file",
            "no-devices.json,       105, Missing device list",
            "no-licence.json,       151, Cannot load certifcate file or licence file",
            "expired-licence.json,  150, has expired licence date"})
    void refusesToStart(String config, int exitCode, String message) throws Exception {
        Path source = Paths.get(HeadlessStartTest.class.getResource("/headless/").toURI()).resolve(config);
        // Gives the child's home a licences folder for the device licence file written next.
        Files.createDirectories(home.resolve("licences"));
        // the expired device's licence file: its date is checked before the signature
        Files.write(home.resolve("licences/00-1a-2b-3c-4d-03.lic"), new byte[256]);

        // Uses the same java binary and classpath as this test, with home as the working
        // directory; stdout is dropped and stderr goes to a file so its text can be checked after
        // exit.
        ProcessBuilder builder = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "conf-file=" + source)
                .directory(home.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(home.resolve("stderr.txt").toFile());
        // APP_HOME makes the temp folder the child's project directory.
        builder.environment().put("APP_HOME", home.toString());
        Process process = builder.start();
        // Fails if the child has not exited within 60 s, before exitValue is read.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        String stderr = new String(Files.readAllBytes(home.resolve("stderr.txt")), StandardCharsets.UTF_8);
        // stderr is the failure message, so a wrong code shows why the child stopped.
        assertEquals(exitCode, process.exitValue(), stderr);
        assertTrue(stderr.contains(message), stderr);
    }

    @Test
    void absoluteLogPathIsMadeWhereItPoints() {
        Path logs = home.resolve("var/logs");
        // Only logPath is set; the full path must end in /log.%g.txt, and reading it must have
        // created the folder.
        CommonConfig config = new Gson().fromJson("{\"logPath\": \"" + logs + "\"}", CommonConfig.class);
        assertEquals(logs + "/log.%g.txt", config.getFullLogPath());
        assertTrue(Files.isDirectory(logs));
    }
}
