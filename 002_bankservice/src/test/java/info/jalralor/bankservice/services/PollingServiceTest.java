/*
 * Drives PollingService end to end on loopback. A PanelStub answers as two panels on one UDP
 * socket, an HttpServer serves the weather page, and GreenMail takes SMTP mail. Their ports are
 * filled into the /polling/ config before CommonConfig reads it. Everything printed to System.out
 * is also copied into panelLog, where the tests look for the lines PanelStub prints for each
 * request. ask turns each Client callback pair into a future the test blocks on.
 */
package info.jalralor.bankservice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.editor.domain.Format;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.EEConstantsPacket;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.ModePacket;
import info.jalralor.mega.net.NetworkSettingsPacket;
import info.jalralor.mega.net.NvramConfigPacket;
import info.jalralor.mega.net.NvramSettingsPacket;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PersistentStringPacket;
import info.jalralor.stubs.PanelStub;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The polling job against the panel stand-in, a weather page on 127.0.0.1 and GreenMail. The devices
 * come from polling/config.json; as no licence passes here, each test sets keyOk on the one device it polls.
 * What the panel keeps is read back through Client; what it was sent, from the stand-in's lines.
 */
class PollingServiceTest {
    /**
     * Every socket and server in this class binds to this address.
     */
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Kept so the tee can forward to the console and stop() can restore it.
     */
    private static final PrintStream stdout = System.out;
    /**
     * Shared by all tests; poll() resets it before each job run, so searches see only that run's
     * lines.
     */
    private static final ByteArrayOutputStream panelLog = new ByteArrayOutputStream();
    private static DatagramSocket panelSocket;
    /** Bound but not served until the misses are counted */
    private static DatagramSocket silentSocket;
    private static HttpServer weather;
    private static GreenMail greenMail;
    private static CommonConfig config;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Tee: each byte goes to the original stdout and to panelLog. Autoflush and UTF-8 let the
        // Cyrillic text in PanelStub's lines be compared as written.
        System.setOut(new PrintStream(new FilterOutputStream(stdout) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                panelLog.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which later replaces PANEL_PORT.
        panelSocket = new DatagramSocket(0, LOOPBACK);
        // One PanelStub answers for both ...5e and ...5f on this socket, on a daemon thread.
        serve(new PanelStub(panelSocket, List.of(MacAddress.parse("00:1a:2b:3c:4d:5e"), MacAddress.parse("00:1a:2b:3c:4d:5f"))));
        silentSocket = new DatagramSocket(0, LOOPBACK);

        // The page is read once; every request gets the same bytes with their exact length as
        // Content-Length.
        byte[] page = resource("weather.html").getBytes(StandardCharsets.UTF_8);
        weather = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        // Only paths under /pogoda/ are served; WEATHER_URL points at /pogoda/moscow.html here.
        weather.createContext("/pogoda/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        weather.start();

        // MailConfig takes ports below 32767 only, under the system's ephemeral range
        int smtpPort = 20000;
        while (!isFree(smtpPort)) smtpPort++;
        // Uses the first free port from 20000 upward, for example 20001 if 20000 is busy; the same
        // number replaces SMTP_PORT below.
        greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // This is the account the service sends as; the mail test expects this address as the
        // sender.
        greenMail.setUser("bank@127.0.0.1", "bank", "secret");
        greenMail.start();

        // ticker.json is copied to the temp folder with the weather URL filled in, and its path
        // replaces TICKER_FILE in config.json.
        Path ticker = dir.resolve("ticker.json");
        Files.writeString(ticker, resource("ticker.json")
                .replace("WEATHER_URL", "http://127.0.0.1:" + weather.getAddress().getPort() + "/pogoda/moscow.html"));
        Path file = dir.resolve("config.json");
        Files.writeString(file, resource("config.json")
                .replace("PANEL_PORT", "" + panelSocket.getLocalPort())
                .replace("SILENT_PORT", "" + silentSocket.getLocalPort())
                .replace("SMTP_PORT", "" + smtpPort)
                .replace("TICKER_FILE", ticker.toString()));
        // The filled config is read from the temp folder; postprocess runs on its mail config
        // before any job does.
        config = new CommonConfig(file.toString());
        config.getMailConfig().postprocess();
        // Runnable::run runs each task handed to it at once, on the calling thread.
        Client.initialize(Runnable::run);
        Client.getInstance().useInternalWorkerThread();
    }

    @AfterAll
    static void stop() {
        // Closing the sockets ends any blocking receive in the PanelStub threads.
        panelSocket.close();
        silentSocket.close();
        weather.stop(0);
        greenMail.stop();
        System.setOut(stdout);
    }

    @Test
    void pollSetsTheClockNameIrPasswordsBrightnessAndTickerWithTheWeather() throws Exception {
        DeviceId tablo = poll("Tablo");
        Client client = Client.getInstance();
        // Persistent strings 0 and 1 must hold the temperature and pressure lines built from
        // weather.html.
        PersistentStringPacket first = ask((ok, error) -> client.getPersistentString(tablo, (byte) 0, ok, error));
        PersistentStringPacket second = ask((ok, error) -> client.getPersistentString(tablo, (byte) 1, ok, error));
        assertEquals(List.of("Температура -3", "Давление 745.2"), List.of(first.getString(), second.getString()));
        // the device's FROM_PARENT takes its group's DYNAMIC_FAST
        assertEquals(Format.STR_HIGH_SPEED.getValue(), first.getProfile());
        // The rest of the panel's state is read back one packet at a time through ask.
        assertEquals(1, this.<ModePacket>ask((ok, error) -> client.getMode(tablo, ok, error)).getOldMode());
        assertEquals("Tablo", this.<NetworkSettingsPacket>ask((ok, error) -> client.getNetworkSettings(tablo, ok, error)).getName());
        EEConstantsPacket constants = ask((ok, error) -> client.getEEConstants(tablo, ok, error));
        assertEquals(List.of((short) 2222, (short) 1111), List.of(constants.getUserPassword(), constants.getAdminPassword()));
        assertEquals(60, this.<NvramSettingsPacket>ask((ok, error) -> client.getNvramSettings(tablo, ok, error)).getBrightness());
        assertEquals(1, this.<NvramConfigPacket>ask((ok, error) -> client.getNvramConfig(tablo, ok, error)).getAutoBrightness());
        // The clock write and transient strings 0 and 7 are checked in PanelStub's printed lines
        // rather than read back.
        String log = panelLog.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("00:1a:2b:3c:4d:5e SET_DATETIME_SETTINGS"), log);
        assertTrue(log.contains("00:1a:2b:3c:4d:5e TRANSIENT_SHORT_STRING 0: \"Ветер С-З 4\" profile 0, 7: \"Влажность 81\" profile 0"), log);
    }

    @Test
    void aSecondPollWritesOnlyWhatChangedOnThePanel() throws Exception {
        DeviceId tablo = poll("Tablo");
        Client client = Client.getInstance();
        // Moves brightness to 30 and string 1 to other text, so the next poll has exactly these
        // two values to put back.
        ask((ok, error) -> client.setNvramSettings(tablo, 30, ok, error));
        ask((ok, error) -> client.setPersistentString(tablo, (byte) 1, (byte) Format.STR_HIGH_SPEED.getValue(), "Давление 700", ok, error));
        // poll resets panelLog, so the lines filtered below come from the second poll only.
        poll("Tablo");
        // A write is a line whose second word starts with SET_, PUT_ or PERSISTENT_; SET_DATETIME
        // lines are left out of the comparison.
        List<String> writes = panelLog.toString(StandardCharsets.UTF_8).lines()
                .filter(line -> line.matches("\\S+ (SET|PUT|PERSISTENT)_.*") && !line.contains("SET_DATETIME"))
                .collect(Collectors.toList());
        // Only brightness, back to 60, and string 1, back to the pressure line with profile 9, are
        // written; string 0 was unchanged and is not written.
        assertEquals(List.of("00:1a:2b:3c:4d:5e PUT_NVRAM_SETTINGS brightness 60",
                "00:1a:2b:3c:4d:5e PERSISTENT_SHORT_STRING 1: \"Давление 745.2\" profile 9"), writes);
    }

    @Test
    void plainTextOfAParentGroupGoesToStringZeroWithThatGroupsProfile() throws Exception {
        DeviceId kassa = poll("Kassa");
        PersistentStringPacket string = ask((ok, error) -> Client.getInstance().getPersistentString(kassa, (byte) 0, ok, error));
        assertEquals("Добро пожаловать", string.getString());
        assertEquals(Format.STR_MEDIUM_SPEED.getValue(), string.getProfile());
    }

    @Test
    void fiveMissedAnswersSendOneMailAndTheNextAnswerAnother() throws Exception {
        // With only Far enabled, each run polls the device on silentSocket, which nothing answers
        // yet.
        keyOkOnly("Far");
        for (int i = 0; i < 5; i++) {
            new PollingService().execute(context());
        }
        // waitForIncomingEmail waits for the total number received, 1 here and 2 below, allowing
        // three Client timeouts.
        assertTrue(greenMail.waitForIncomingEmail(3 * Client.TIMEOUT_MILLIS, 1));
        // Serving silentSocket now lets the next poll get an answer, which must send the recovery
        // mail.
        serve(new PanelStub(silentSocket, List.of(MacAddress.parse("00:1a:2b:3c:4d:61"))));
        poll("Far");
        assertTrue(greenMail.waitForIncomingEmail(3 * Client.TIMEOUT_MILLIS, 2));
        MimeMessage[] mails = greenMail.getReceivedMessages();
        // The device label is MAC - address:port (name), the same in both subjects.
        String far = "00:1a:2b:3c:4d:61 - 127.0.0.1:" + silentSocket.getLocalPort() + " (Far)";
        assertEquals(List.of("Нет связи с устройством " + far, "Связь с устройством " + far + " восстановлена"),
                List.of(mails[0].getSubject(), mails[1].getSubject()));
        assertEquals("bank@127.0.0.1", mails[0].getFrom()[0].toString());
        assertEquals("admin@127.0.0.1", mails[0].getAllRecipients()[0].toString());
    }

    /**
     * Runs the job once with keyOk on the named device only, then waits for the panel's answers to two
     * searches: the first comes after the answers to the job's reads, whose handlers have sent the writes by
     * then; the second, after the panel took those writes.
     */
    private DeviceId poll(String name) throws Exception {
        keyOkOnly(name);
        // Reset before the run, so the searches and checks that follow see only this poll's lines.
        panelLog.reset();
        new PollingService().execute(context());
        // Takes the first device with this name; get() throws if there is none.
        DeviceId id = config.getDevices().stream().filter(device -> device.getName().equals(name)).findFirst().get()
                .getPanel().getDeviceId();
        for (int i = 0; i < 2; i++) {
            ask((ok, error) -> Client.getInstance().searchDevice(id, ok, error));
        }
        return id;
    }

    /**
     * Sets keyOk true on the named device and false on every other one, so a run touches only that
     * device.
     */
    private static void keyOkOnly(String name) {
        for (Device device : config.getDevices()) {
            device.keyOk = device.getName().equals(name);
        }
    }

    /**
     * Wraps the shared config as the job reads it, under "configuration". No scheduler is passed,
     * and the job runs directly on the test thread.
     */
    private static JobExecutionContextImpl context() {
        JobDataMap data = new JobDataMap();
        data.put("configuration", config);
        TriggerFiredBundle fired = new TriggerFiredBundle(JobBuilder.newJob(PollingService.class).usingJobData(data).build(),
                (OperableTrigger) TriggerBuilder.newTrigger().build(), null, false, null, null, null, null);
        return new JobExecutionContextImpl(null, fired, new PollingService());
    }

    @SuppressWarnings("unchecked")
    private <T extends Packet> T ask(BiConsumer<Client.OnReceive<Packet>, Client.OnError> request) throws Exception {
        CompletableFuture<Packet> answer = new CompletableFuture<>();
        request.accept(answer::complete, (error, message) -> answer.completeExceptionally(new AssertionError(message)));
        return (T) answer.get(2 * Client.TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * A daemon thread does not keep the JVM alive if the stub is still blocked in receive.
     */
    private static void serve(PanelStub panel) {
        Thread thread = new Thread(panel::run);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A port counts as free if a ServerSocket can bind it on loopback; try-with-resources closes
     * it again at once.
     */
    private static boolean isFree(int port) {
        try (ServerSocket socket = new ServerSocket(port, 1, LOOPBACK)) {
            return true;
        } catch (IOException busy) {
            return false;
        }
    }

    /**
     * Reads a classpath resource under /polling/ as UTF-8.
     */
    private static String resource(String name) throws Exception {
        return new String(PollingServiceTest.class.getResourceAsStream("/polling/" + name).readAllBytes(), StandardCharsets.UTF_8);
    }
}
