package info.jalralor.bankservice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.bankservice.config.CommonConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The daily licence job asks the network time first: with none to be had it stops the service with code
 * 150. It ends the process, so it runs in a child JVM (the main method below), whose name lookups read an
 * empty hosts file: the time server's name is not resolved and no packet leaves this machine.
 */
class LicenseCheckServiceTest {

    @TempDir
    Path dir;

    @Test
    void stopsTheServiceWithCode150() throws Exception {
        Path stderr = dir.resolve("stderr.txt");
        // jdk.net.hosts.file makes the child JDK resolve names only from this file.
        Path hosts = Files.createFile(dir.resolve("hosts"));
        Process process = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djdk.net.hosts.file=" + hosts, "-cp", System.getProperty("java.class.path"), LicenseCheckServiceTest.class.getName())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(stderr.toFile())
                .start();
        // The child must end by itself. A timeout means the job did not stop the process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String message = Files.readString(stderr);
        // stderr is the failure message, so a wrong code shows its cause.
        assertEquals(150, process.exitValue(), message);
        assertTrue(message.contains("Unable to get the server time to check licenses"), message);
    }

    /** The child: one run of the job with a device whose licence expired on 01.01.2020 */
    public static void main(String[] args) throws Exception {
        JobDataMap data = new JobDataMap();
        data.put("configuration", new CommonConfig(Paths.get(LicenseCheckServiceTest.class.getResource("/polling/expiry.json").toURI()).toString()));
        TriggerFiredBundle fired = new TriggerFiredBundle(JobBuilder.newJob(LicenseCheckService.class).usingJobData(data).build(),
                (OperableTrigger) TriggerBuilder.newTrigger().build(), null, false, null, null, null, null);
        // No scheduler is passed. A job that reached for it would die with an uncaught exception
        // and code 1, not 150.
        new LicenseCheckService().execute(new JobExecutionContextImpl(null, fired, new LicenseCheckService()));
    }
}
