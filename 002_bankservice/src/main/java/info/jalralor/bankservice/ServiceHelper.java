/*
 * Validates the service configuration and the device licences at startup, then runs the recurring
 * jobs on a Quartz scheduler, and stops them on shutdown. startup follows a fixed order: read the
 * conf-file argument, load the configuration, set up logging, check the mail settings, device
 * list, licence directory, per-device licences, provider configs and MAC uniqueness, initialize
 * the UDP client, and register the jobs. A failed check ends the process through logAndDie with
 * its own exit code, so each step runs only after the earlier ones passed. configPath and
 * scheduler are static state shared by startup and shutdown, and shutdown expects startup to have
 * created the scheduler.
 */
package info.jalralor.bankservice;

import com.google.common.primitives.Bytes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.config.IpAddressDeserializer;
import info.jalralor.bankservice.config.MacAddressDeserializer;
import info.jalralor.bankservice.config.MailConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.providers.AlarmProvider;
import info.jalralor.bankservice.services.CurrencyRateSynchronizationService;
import info.jalralor.bankservice.services.LicenseCheckService;
import info.jalralor.bankservice.services.PetrolPriceSynchronizationService;
import info.jalralor.bankservice.services.PollingService;
import info.jalralor.controller.Exceptions;
import info.jalralor.controller.UDPClient;
import info.jalralor.licence.LicenceUtil;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.IpAddress;
import info.jalralor.mega.net.MacAddress;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.application.Platform;

import org.joda.time.DateTime;
import org.mozilla.universalchardet.ReaderFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

@SuppressWarnings("WeakerAccess")
public class ServiceHelper {

    /**
     * Keys under which the configuration and the scheduler are put into the JobDataMap that every
     * scheduled job is built with.
     */
    private static final String CONFIG_KEY = "configuration";
    private static final String SCHEDULER_KEY = "scheduler";


    /**
     * The leading slash makes getResourceAsStream resolve the certificate from the classpath root
     * rather than from this class's package.
     */
    public static final String CERTIFICATE_FILE_NAME = "/licence.cer";

    /**
     * State
     */
    private static String configPath;
    /**
     * Assigned in initializeServices; it stays null until that runs.
     */
    private static Scheduler scheduler;

    private static final Logger log = Logger.getLogger(ServiceHelper.class.getName());


    /**
     * Верхний уровень обработки единственной начальной точки. Вызывает все обработчики методы
     */
    public static void startup(String[] args) {

        // Считываем аргументы запуска, определяем путь к файлу конфигурации и загружаем конфигурацию
        parseStartupParams(args);
        // configPath is whatever parseStartupParams found; it stays null when no conf-file
        // argument was given.
        CommonConfig config = new CommonConfig(configPath);
        if (config == null) {
            die("Failed to load config file", 101);
        }

        // Настраиваем систему логирования
        if (!configureLogger(config)) {
            // die is used here rather than logAndDie because the logger could not be set up;
            // configureLogger returns false on a missing log path or on a log file that cannot be
            // opened.
            die("Failed to run logging service", 102);
        }

        // Если режим не отладочный и включена отправка писем, то нужно проверить конфигурацию почтового сервиса
        if (!config.isDebug() && config.isSendEmailNotifications()) {
            // Проверим, есть ли блок с настройками
            if (config.getMailConfig() == null) {
                logAndDie("Missing mailing service configuration", 103);
            }

            try {
                // The repeated null check keeps postprocess from being called on null should
                // logAndDie return.
                if (config.getMailConfig() != null) {
                    // postprocess can throw InvalidConfigurationException for a bad mail block,
                    // which ends startup with code 104.
                    config.getMailConfig().postprocess();
                }
            } catch (MailConfig.InvalidConfigurationException e) {
                logAndDie(e, 104);
            }
        }

        // Проверяем, что список устройств в конфигурационном файле не пуст
        if (config.getDevices().isEmpty()) {
            logAndDie("Missing device list", 105);
        }

        // Проверяем путь к папке с лицензиями
        if (config.getLicencePath() == null) {
            logAndDie("Licence directory not specified", 106);
        }

        // Проверяем наличие подходящей лицензии для каждого устройства и срок действия лицензии
        checkLicences(config);

        // Проверяем корректность конфигурации сервисов
        for (Group group : config.getGroupsByCurrencyRateSource()) {
            // Groups without a provider config are skipped; all three provider kinds share exit
            // code 109, so only the message tells them apart.
            if (group.getCurrencyProviderConfig() != null) {
                if (!group.getCurrencyProviderConfig().isValid()) {
                    logAndDie("Currency rate provider config is invalid", 109);
                }
            }
        }
        for (Group group : config.getGroupsByPetrolSource()) {
            if (group.getPetrolProviderConfig() != null) {
                if (!group.getPetrolProviderConfig().isValid()) {
                    logAndDie("Petrol provider config is invalid", 109);
                }
            }

        }

        for (Group group : config.getGroupsByAlarmSource()) {
            if (group.getAlarmProviderConfig() != null) {
                if (!group.getAlarmProviderConfig().isValid()) {
                    logAndDie("Alarm provider config is invalid", 109);
                }
            }
        }

        // Проверяем корректность указанных в конфиге устройств и уникальность их MAC-адресов
        if (!config.hasValidDeviceList()) {
            logAndDie("Invalid device specification", 107);
        }
        // Two devices with one MAC would also share one licence file, since checkLicences builds
        // the file name from the MAC alone.
        if (config.hasSeveralDevicesForOneMACAddress()) {
            logAndDie("There are several devices configured for the same MAC-address.", 107);
        }

        // Инициализируем удп клиент для опроса оборудования
        try {
            // The lambda forwards each runnable the client hands over to Platform.runLater, which
            // queues it on the JavaFX application thread.
            Client.initialize(runnable -> Platform.runLater(runnable));
            Client.getInstance().setSendBroadcastPackets(config.isUseBroadcastAddress());
            UDPClient.initialize();
        } catch (IOException | Exceptions.OperationFailed e) {
            // The exception is logged with its stack trace first because logAndDie(String, int)
            // records only the message.
            log.log(Level.SEVERE, "", e);
            logAndDie("Unable to initialize UDP client", 108);
        }

        //Переводим UDP клиент на внутренний рабочий поток
        Client.getInstance().useInternalWorkerThread();

        //Проверяем имена устройсств на корректность
        try {
            // Each device whose panel reports an invalid name ends startup with code 107; the
            // first one found exits the process, so later bad names are not reported.
            config.getDevices().stream().filter(d -> !d.getPanel().hasValidName()).forEach(device -> {
                logAndDie("Invalid name " + device.getName() + " for device " + device.getMacAddress(), 107);
            });
        } catch (NullPointerException npe) {
            // A NullPointerException here, such as from getPanel returning null, is only logged as
            // a warning and startup carries on to the services.
            log.warning("Get NPE error at names validation of devices." + npe.getMessage());
        }

        // Все проверки пройдены, запускаем сервисы
        try {
            // Reached only after every check passed; a scheduler failure exits with code 110.
            initializeServices(config);
        } catch (SchedulerException e) {
            logAndDie(e, 110);
        }

        // Ну вот и всё, сервис запущен!
        log.info("Service is up");

    }

    /**
     * Builds one JobDataMap, registers every job in group "service" with the default scheduler,
     * and only then starts it, so no trigger fires before all jobs are registered.
     */
    private static void initializeServices(CommonConfig config) throws SchedulerException {
        // Можно начинать инициализацию сервисов

        // Получаем стандартный планировщик заданий
        scheduler = StdSchedulerFactory.getDefaultScheduler();

        // Создаём мапу данных задания
        JobDataMap data = createJobDataMap(config, scheduler);

        // Сервис опроса оборудования
        initializePollingService(config, data);

        // Сервис синхронизации курсов валют
        initializeCurrencyRateProviderService(config, data);

        // Сервис синхронизации цен на бензин
        initializePetrolPriceProviderService(config, data);

        // Сервис проверки лицензии (запускается, только если есть устройства с ограниченной по времени лицензией)
        initializeLicenseCheckService(config, data);

        // Сервис получения информации о сработках
        initializeAlarmProviderServices(config, data);

        scheduler.start();
        // The hook stops the scheduler on JVM exit, including the System.exit calls in die; a
        // failure there halts with code 110 (System.exit inside a shutdown hook would block).
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                scheduler.shutdown();
            } catch (SchedulerException e) {
                log.log(Level.SEVERE, e.getMessage(), e);
                Runtime.getRuntime().halt(110);
            }
        }));
    }

    private static void initializePollingService(CommonConfig config, JobDataMap dataMap) throws SchedulerException {
        // The job and its trigger share the name pollingService; the configured polling period is
        // taken as seconds because createRepeatingTrigger passes it to withIntervalInSeconds.
        scheduler.scheduleJob(JobBuilder.newJob(PollingService.class).withIdentity("pollingService", "service").usingJobData(dataMap).build(), createRepeatingTrigger("pollingService", config.getDevicePollingPeriod()));
    }

    private static void initializeCurrencyRateProviderService(CommonConfig config, JobDataMap dataMap) throws SchedulerException {
        // The currency, petrol and alarm jobs all use the providers polling period, each with its
        // own trigger name.
        scheduler.scheduleJob(JobBuilder.newJob(CurrencyRateSynchronizationService.class).withIdentity("CurrencyRateSynchronizationService", "service").usingJobData(dataMap).build(), createRepeatingTrigger("CurrencyRateSynchronizationService", config.getProvidersPollingPeriod()));
    }

    private static void initializePetrolPriceProviderService(CommonConfig config, JobDataMap dataMap) throws SchedulerException {
        scheduler.scheduleJob(JobBuilder.newJob(PetrolPriceSynchronizationService.class).withIdentity("PetrolPriceSynchronizationService", "service").usingJobData(dataMap).build(), createRepeatingTrigger("PetrolPriceSynchronizationService", config.getProvidersPollingPeriod()));
    }

    private static void initializeLicenseCheckService(CommonConfig config, JobDataMap dataMap) throws SchedulerException {
        // Without any device on a time-limited licence the daily licence job is not scheduled at
        // all.
        if (config.getDevicesWithLimitedTimeLicense().size() == 0) {
            return;
        }
        // 1 * 24 * 3600 = 86400 seconds, so the check runs once right away and then once a day.
        scheduler.scheduleJob(JobBuilder.newJob(LicenseCheckService.class).withIdentity("licenseCheckService", "service").usingJobData(dataMap).build(), createRepeatingTrigger("licenseCheckService", 1 * 24 * 3600));
    }

    private static void initializeAlarmProviderServices(CommonConfig config, JobDataMap dataMap) throws SchedulerException {
        scheduler.scheduleJob(JobBuilder.newJob(AlarmProvider.class).withIdentity("alarmProviderService", "service").usingJobData(dataMap).build(), createRepeatingTrigger("alarmProviderService", config.getProvidersPollingPeriod()));
    }

    /**
     * The same map is used for every job, so all jobs receive the same CommonConfig and Scheduler
     * objects.
     */
    private static JobDataMap createJobDataMap(CommonConfig config, Scheduler scheduler) {
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(CONFIG_KEY, config);
        jobDataMap.put(SCHEDULER_KEY, scheduler);
        return jobDataMap;
    }

    /**
     * The trigger fires at once and then every periodSeconds seconds without end; for example 60
     * gives runs at 0, 60, 120 s and so on. Each job passes its own identity because Quartz
     * rejects a second trigger with an existing key.
     */
    private static Trigger createRepeatingTrigger(String identity, int periodSeconds) {
        return TriggerBuilder.newTrigger().withIdentity(identity).startNow().withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(periodSeconds).repeatForever()).build();
    }

    /**
     * Checks every configured device against its licence file; an expired date or a failed
     * signature ends the process with 150, an unreadable file with 151.
     */
    private static void checkLicences(CommonConfig config) {

        // Для каждого устройства строим имя файла лицензии из mac-адреса, проверяем срок действия лицензии и подпись файла лицензии
        for (Device d : config.getDevices()) {
            MacAddress mac = d.getMacAddress();
            // The licence is looked up as <licencePath>/<mac>.lic, the name coming from
            // getLicenceFileNameForMacAddress.
            File licenceFilePath = new File(config.getLicencePath(), getLicenceFileNameForMacAddress(mac));

            // Проверяем наличие файла лицензии и то, что он соответствует сквозным байтам а также тому, что сейчас у он не истёк
            try {
                // The signed data is the raw MAC bytes; for a time-limited licence the
                // expiration-date bytes are appended, so the same signature also covers the date.
                byte[] bytes = mac.getBytes();
                if (d.getLicenseExpirationDate() != null) {
                    // An expired date stops startup before the licence file is even opened.
                    if (d.getLicenseExpirationDate().isBefore(new DateTime())) {
                        logAndDie("File " + licenceFilePath + " has expired licence date " + d.getLicenseExpirationDate() + " for device " + d, 150);
                    }
                    // Нужно учесть, что в таком случае проверяи мы несколько другую цепочку
                    bytes = Bytes.concat(bytes, d.getLicenseExpirationDateBytes());
                }

                // A missing licence file throws FileNotFoundException, an IOException, and so
                // leads to exit code 151.
                FileInputStream licenceFileStream = new FileInputStream(licenceFilePath);
                // Сертификат загружается из ресурсов jar
                InputStream licenceCertStream = ServiceHelper.class.getResourceAsStream(CERTIFICATE_FILE_NAME);
                // LicenceUtil.verify gets the signed bytes, the certificate and the licence file;
                // a false result ends startup with code 150.
                if (!LicenceUtil.verify(new ByteArrayInputStream(bytes), licenceCertStream, licenceFileStream)) {
                    logAndDie("File " + licenceFilePath + " is not valid licence for device " + d, 150);
                }
            } catch (IOException e) {
                log.log(Level.SEVERE, "Cannot validate licence for " + d, e);
                logAndDie("Cannot load certifcate file or licence file " + licenceFilePath.toString(), 151);
            }
        }
    }

    private static String getLicenceFileNameForMacAddress(MacAddress mac) {
        byte b[] = mac.getBytes();
        // Formats the first six bytes as lowercase two-digit hex joined by dashes, e.g. bytes 00
        // 1A 2B 3C 4D 5E give "00-1a-2b-3c-4d-5e.lic"; Formatter prints a negative byte such as
        // (byte) 0xAB as "ab".
        return String.format("%02x-%02x-%02x-%02x-%02x-%02x.lic", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /**
     * Останавливает планировщик и завершает процесс.
     */
    public static void shutdown(String[] args) {
        try {
            // The shutdown hook added in initializeServices runs once more when exit calls
            // System.exit.
            scheduler.shutdown();
        } catch (SchedulerException e) {
            // A failure is only printed, and the process still exits with code 0.
            e.printStackTrace();
        }
        log.info("Shutting down service");
        exit();
    }

    /**
     * Parsing parameters passed to the program via the command line in the form key=value.
     */
    private static void parseStartupParams(String[] args) {
        for (String s : args) {
            // Only arguments that split into exactly two parts are used, so "conf-file=a=b" (three
            // parts) is ignored; unknown keys are skipped, and a repeated conf-file keeps the last
            // value.
            String[] ps = s.split("=");
            if (ps.length == 2) {
                String param = ps[0];
                String value = ps[1];

                switch (param) {
                    case "conf-file":
                        configPath = value;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * In general, the method does not return
     */
    private static void logAndDie(Exception e, int code) {
        // The stack trace goes to the log, while stderr receives only the message.
        log.log(Level.SEVERE, e.getMessage(), e);
        die(e.getMessage(), code);
    }


    /**
     * In general, the method does not return
     */
    public static void logAndDie(String message, int code) {
        // Public, unlike the Exception overload; the message goes both to the log and to stderr.
        log.severe(message);
        die(message, code);
    }

    /**
     * In general, the method does not return
     */
    private static void die(String message, int code) {
        // Writing to stderr and flushing before System.exit keeps the message visible even when
        // logging is not configured yet.
        System.err.println(message);
        System.err.flush();
        System.exit(code);
    }

    private static void exit() {
        // Exit code 0 marks a requested stop, as opposed to the nonzero codes passed to die.
        System.exit(0);
    }


    /**
     * download settings from a JSON file.
     */
    private static CommonConfig loadCommonConfig(String configPath) {
        try (Reader r = new FileReader(configPath)) {
            return createDeserializer().fromJson(r, CommonConfig.class);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads a configuration of the given class from a JSON file.
     */
    @SuppressWarnings("WeakerAccess")
    public static <T> T loadJsonConfigFile(String path, Class<T> clazz) {
        Reader reader = null;
        try {
            try {
                File file = new File(path);
                // ReaderFactory detects the file's character encoding before Gson parses it,
                // instead of relying on the platform default.
                reader = ReaderFactory.createReaderFromFile(file);
                return createDeserializer().fromJson(reader, clazz);
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including a parse error, exits with code 150 through die(Logger,
            // String, Exception); the return null below only satisfies the compiler.
            die(log, "Cannot read config file " + path, e);
        }
        return null;
    }

    private static Gson createDeserializer() {
        // The custom adapters let MacAddress and IpAddress fields be read by the config
        // deserializers.
        return new GsonBuilder().registerTypeAdapter(MacAddress.class, new MacAddressDeserializer()).registerTypeAdapter(IpAddress.class, new IpAddressDeserializer()).create();
    }

    private static boolean configureLogger(CommonConfig config) {
        String logFilePattern = config.getFullLogPath();
        if (logFilePattern == null) {
            return false;
        }
        // Level.parse accepts names such as INFO or numeric values and throws
        // IllegalArgumentException on anything else, which is not caught here.
        Level logLevel = Level.parse(config.getLogLevel());

        // set the same logging level for all loggers
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(logLevel);
        // In debug mode the existing root handlers are kept and only their level is changed.
        if (config.isDebug()) {
            for (Handler handler : rootLogger.getHandlers()) {
                handler.setLevel(logLevel);
            }
        } else {
            // Otherwise the existing root handlers are removed so that output goes only to the
            // rotating file.
            for (Handler handler : rootLogger.getHandlers()) {
                rootLogger.removeHandler(handler);
            }
            try {
                int fileSizeBytes = 100 * 1024;
                int maxFileCount = 10;

                // Rotates through at most 10 files of 100 * 1024 = 102400 bytes each and appends
                // to existing files on restart; the pattern may use %g for the generation number.
                FileHandler handler = new FileHandler(logFilePattern, fileSizeBytes, maxFileCount, true);
                handler.setLevel(logLevel);
                handler.setFormatter(new SimpleFormatter());
                handler.setEncoding("UTF-8");
                rootLogger.addHandler(handler);
            } catch (IOException ignore) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike die(String, int), this always exits with code 150 and writes only to the given
     * logger, not to stderr.
     */
    public static void die(Logger log, String message, Exception e) {
        if (e != null) {
            log.log(Level.SEVERE, message, e);
        } else {
            log.log(Level.SEVERE, message);
        }
        System.exit(150);
    }

    public static void die(Logger log, String message) {
        die(log, message, null);
    }

}
