/*
 * Runs the synchronization jobs in-process against one PanelStub socket that answers for five MACs
 * given in two lists. config.json is built from sync/config.json by filling in the socket's port
 * and the test classpath root, and is written where ConfigManager reads it. System.out is replaced
 * by a buffer, without echo, so the tests can search PanelStub's printed lines. numbers() reads
 * persistent numbers back through Client, and await retries a check for up to 10 s because panel
 * answers arrive after a job returns.
 */
package info.jalralor.bankservice.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.FirmwareType;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.devices.Panel;
import info.jalralor.bankservice.devices.PanelU430;
import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.web.config.ConfigManager;
import info.jalralor.controller.UserData;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.MacAddress;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PersistentNumberPacket;
import info.jalralor.stubs.PanelStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

/**
 * The rate, petrol, alarm and panel-type jobs run as the web service runs them, on
 * sync/config.json read by ConfigManager, against the panel stand-in; results are read back from
 * the stand-in, the siren from its printed lines.
 */
class SynchronizationServicesTest {

    /**
     * Kept so stop() can put the console back.
     */
    private static final PrintStream stdout = System.out;
    /**
     * Holds everything printed while the class runs; tests either take an offset into it or search
     * all of it.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static DatagramSocket socket;
    private static CommonConfig config;

    @BeforeAll
    static void start() throws Exception {
        // From here until stop(), output is only captured, not shown.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // The first list holds 01:01, 01:03 and 01:04, the second 01:02 and 01:05; the tests treat
        // 01:02 and 01:05 as U430.
        Thread panels = new Thread(new PanelStub(socket,
                macs("02:00:00:00:01:01", "02:00:00:00:01:03", "02:00:00:00:01:04"),
                macs("02:00:00:00:01:02", "02:00:00:00:01:05"))::run);
        panels.setDaemon(true);
        panels.start();

        // The test classpath root; it replaces DATA, so files the config names resolve to test
        // resources.
        Path data = Paths.get(SynchronizationServicesTest.class.getResource("/").toURI());
        String json = Files.readString(data.resolve("sync/config.json"))
                .replace("PORT", "" + socket.getLocalPort()).replace("DATA", data.toString());
        // The config is written at ConfigManager's own path under the project directory, because
        // readConfiguration takes no file argument.
        Path file = Paths.get(CommonConfig.getProjectDirectory() + ConfigManager.Companion.getCONFIG_PATH());
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        // as the web service starts: the config, then the mega.net and U430 clients
        config = new ConfigManager().readConfiguration();
    }

    @AfterAll
    static void stop() {
        socket.close();
        System.setOut(stdout);
    }

    @Test
    void currencyRatesReachU653AsPersistentNumbersAndU430AsUserData() throws Exception {
        run(new CurrencyRateSynchronizationService(), config);
        // each device gets its own currencies in its own order, purchase then sell
        await(() -> List.of(9900, 10101, 9151, 9320).equals(numbers(device("02:00:00:00:01:01"), 0, 1, 2, 3)));
        // The U430 device gets the same four values, USD first, as one UserData array.
        assertEquals(new UserData(new int[] {9151, 9320, 9900, 10101}),
                PanelU430.getDeviceConfiguration(device("02:00:00:00:01:02")).getUserData());
    }

    @Test
    void u653RatesAreWrittenOnlyWhenTheyDiffer() throws Exception {
        Device device = device("02:00:00:00:01:01");
        Panel panel = device.getPanel();
        // Offset into the printed text, so only this test's lines are counted.
        int from = printed().length();
        CompletableFuture<Packet> written = new CompletableFuture<>();
        // The first update is awaited so the panel holds USD 1/2 before the next two calls.
        panel.updateExchangeRates(List.of(new CurrencyRate("USD", 1, 2)), written::complete, null);
        written.get(5, TimeUnit.SECONDS);
        // The same values again should not be written; 3/4 then gives the second write.
        panel.updateExchangeRates(List.of(new CurrencyRate("USD", 1, 2)), p -> { }, null);
        panel.updateExchangeRates(List.of(new CurrencyRate("USD", 3, 4)), p -> { }, null);
        await(() -> List.of(3, 4).equals(numbers(device, 0, 1)));
        // the answers are handled in order, so a write for the unchanged call would stand before the last
        assertEquals(2, count(printed().substring(from), "02:00:00:00:01:01 SET_PERSISTENT_NUMBER"));
    }

    @Test
    void petrolPricesAndMarkCodesGoToTheSlotsThatDiffer() throws Exception {
        Device device = device("02:00:00:00:01:03");
        // with the time shown prices start at slot 1 and marks at slot 9; 92 (code 27) is there already
        CompletableFuture<Packet> preset = new CompletableFuture<>();
        Client.getInstance().setPersistentNumber(device.getPanel().getDeviceId(), new short[] {1, 9}, new int[] {5230, 27},
                preset::complete, (error, message) -> preset.completeExceptionally(new AssertionError(message)));
        preset.get(5, TimeUnit.SECONDS);

        run(new PetrolPriceSynchronizationService(), config);
        // One packet writes only slots 2, 10, 16 and 17: price 6405, code 69 and layout values 3
        // and 1. Slots 1 and 9 already match and are left out.
        await(() -> printed().contains("02:00:00:00:01:03 SET_PERSISTENT_NUMBER 2=6405, 10=69, 16=3, 17=1\n"));
        // the layout slots 0x10-0x13: count (two grades after the time), start, matrix count and type
        assertEquals(List.of(5230, 6405, 27, 69, 3, 1, 0, 0), numbers(device, 1, 2, 9, 10, 16, 17, 18, 19));
    }

    @Test
    void alarmSoundsTheSirenOfTheGroupsU653() throws Exception {
        // Takes the first group from getGroupsByAlarmSource that has an alarm source; AlarmJob
        // gets job data built from that group, not from the config.
        Group alarms = config.getGroupsByAlarmSource().stream().filter(g -> g.getAlarmProviderConfig() != null).findFirst().get();
        run(new AlarmJob(), AlarmJob.createJobDataMap(alarms));
        // Signal 7 on the U653 at 01:01 is the line the siren trigger must print.
        await(() -> printed().contains("02:00:00:00:01:01 TRIGGER_SIREN signal 7"));
    }

    @Test
    void unknownPanelTypeIsDetectedAndKeptInConfigJson() throws Exception {
        run(new CurrencyRateSynchronizationService(), config);
        // The rate job's contact with 01:04 makes its type U653; 01:05 is checked without waiting,
        // once that change is seen.
        await(() -> device("02:00:00:00:01:04").getDeviceType() == FirmwareType.U653);
        assertEquals(FirmwareType.U430, device("02:00:00:00:01:05").getDeviceType());

        // the web service writes config.json on every groups page
        ConfigManager manager = new ConfigManager();
        // Writes and then rereads through ConfigManager, so the detected types must survive the
        // JSON round trip.
        manager.writeConfiguration(config);
        List<FirmwareType> types = manager.readConfiguration().getDevices().stream().map(Device::getDeviceType).collect(Collectors.toList());
        // The types follow the order of the config's device list.
        assertEquals(List.of(FirmwareType.U653, FirmwareType.U430, FirmwareType.U653, FirmwareType.U653, FirmwareType.U430), types);
    }

    /**
     * Puts the config under "configuration", where the jobs read it.
     */
    private static void run(Job job, CommonConfig config) throws Exception {
        JobDataMap data = new JobDataMap();
        data.put("configuration", config);
        run(job, data);
    }

    /**
     * Runs the job on the test thread with a null scheduler and an unused trigger; the AlarmJob
     * test calls this overload with its own data map.
     */
    private static void run(Job job, JobDataMap data) throws Exception {
        TriggerFiredBundle fired = new TriggerFiredBundle(JobBuilder.newJob(job.getClass()).usingJobData(data).build(),
                (OperableTrigger) TriggerBuilder.newTrigger().build(), null, false, null, null, null, null);
        job.execute(new JobExecutionContextImpl(null, fired, job));
    }

    /**
     * Reads all the given slots in one request and blocks on join. values is indexed by the slot
     * number itself, so slots 16-19 read values[16] to values[19].
     */
    private static List<Integer> numbers(Device device, int... slots) {
        short[] idx = new short[slots.length];
        for (int i = 0; i < slots.length; i++) idx[i] = (short) slots[i];
        CompletableFuture<Packet> answer = new CompletableFuture<>();
        Client.getInstance().getPersistentNumber(device.getPanel().getDeviceId(), idx, answer::complete,
                (error, message) -> answer.completeExceptionally(new AssertionError(message)));
        int[] values = ((PersistentNumberPacket) answer.join()).getValues();
        return Arrays.stream(slots).map(slot -> values[slot]).boxed().collect(Collectors.toList());
    }

    /**
     * Checks again every 20 ms and fails with "timed out" once 10 s pass with the condition still
     * false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    private static Device device(String mac) {
        // get() throws if no device has this MAC.
        return config.getDevices().stream().filter(d -> d.getMacAddress().equals(MacAddress.parse(mac))).findFirst().get();
    }

    private static List<MacAddress> macs(String... macs) {
        return Arrays.stream(macs).map(MacAddress::parse).collect(Collectors.toList());
    }

    private static String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    private static int count(String text, String line) {
        // With limit -1, trailing empty parts are kept, so the number of parts minus one is the
        // number of matches: a text that ends with the line splits into two parts, giving 1. The
        // line is used as a regular expression.
        return text.split(line, -1).length - 1;
    }
}
