/*
 * Loads, validates and saves the application's main JSON configuration under the project
 * directory's conf folder. Reading opens the file through a charset-detecting reader and parses it
 * with a Gson that knows the MAC, IP and firmware-type adapters. It then runs setupReferences and
 * checkConfiguration, which sets up java.util.logging, checks mail, licence, provider and device
 * settings and starts the UDP clients. Writing uses a pretty-printing Gson with the matching
 * serializers. The init block creates the conf directory first, and validation failures surface as
 * ConfigException carrying a numeric code.
 */
package info.jalralor.bankservice.web.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.IpAddressDeserializer
import info.jalralor.bankservice.config.IpAddressSerializer
import info.jalralor.bankservice.config.MacAddressDeserializer
import info.jalralor.bankservice.config.MacAddressSerializer
import info.jalralor.bankservice.config.MailConfig
import info.jalralor.bankservice.devices.FirmwareType
import info.jalralor.bankservice.web.config.gson.FirmwareTypeAdapter
import info.jalralor.controller.Exceptions
import info.jalralor.controller.UDPClient
import info.jalralor.mega.net.Client
import info.jalralor.mega.net.IpAddress
import info.jalralor.mega.net.MacAddress
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.SimpleFormatter
import javafx.application.Platform
import org.mozilla.universalchardet.ReaderFactory
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Class for managing of the application's configuration.
 */
class ConfigManager {
    /**
     * The logger for this class.
     */
    private val logger: Logger = LoggerFactory.getLogger(ConfigManager::class.java)

    /**
     * Writes configuration related to the bank-settings.
     *
     * @param config Object describing a configuration for a shop.
     * @return true if the configuration was written, false otherwise.
     */
    fun writeConfiguration(config: CommonConfig): Boolean {
        // File.canWrite is false for a file that does not exist, so the file is created first to
        // let the check below decide.
        if(!File(CommonConfig.getProjectDirectory() + CONFIG_PATH).exists()){
            File(CommonConfig.getProjectDirectory() +CONFIG_PATH).createNewFile()
        }
        return File(CommonConfig.getProjectDirectory() + CONFIG_PATH).run {
            if(this.canWrite()) {
                logger.info("Writing configuration to the file $absolutePath")

                // FileOutputStream truncates the existing file, so the whole configuration is
                // replaced; UTF-8 is fixed rather than the platform default.
                val out = OutputStreamWriter(FileOutputStream(this), StandardCharsets.UTF_8)
                setupGsonWriter().toJson(config, out)

                // Closing flushes the writer's buffer; without it the JSON may never reach the
                // file.
                out.close()
                return true
            } else {
                logger.warn("Cannot (re)write configuration to the file $absolutePath! Changes is not saved.")
                return false
            }
        }
    }

    /**
     * Reads configuration related to the bank settings.
     *
     * @return Object describing a configuration for a shop.
     */
    fun readConfiguration(): CommonConfig {
        File(CommonConfig.getProjectDirectory() + CONFIG_PATH).run {
            logger.info("Reading configuration file {}", absolutePath)
            // A missing file yields a default CommonConfig and skips checkConfiguration, so
            // logging and the UDP clients are not set up on this path.
            if (!exists()) {
                logger.warn("Configuration file not found!, creating empty configuration.")
                return CommonConfig()
            }

            // The reader detects the file's charset, so files saved in other encodings still
            // parse; use closes it even when parsing or validation throws.
            return ReaderFactory.createReaderFromFile(this).use {
                setupGsonReader().fromJson(it, CommonConfig::class.java).apply {
                    setupReferences()
                    // Runs after setupReferences, so the checks see the object as setupReferences
                    // leaves it; any ConfigException propagates out of readConfiguration.
                    checkConfiguration(this)
                }
            }
        }
    }

    /**
     * Checks that the configuration is valid. If problem is found,
     * then a ConfigException is thrown.
     *
     * @param config Configuration.
     */
    private fun checkConfiguration(config: CommonConfig) {
        // Logging is configured before anything else. An IOException from the FileHandler becomes
        // code 102, the same code used for a missing log path.
        try {
            configureLogger(config)
        } catch (e: IOException) {
            throw ConfigException(e, 102)
        }

        // Mail settings are checked only outside debug mode and only when notifications are on.
        // With isDebug true, a null mailConfig passes.
        if (!config.isDebug && config.isSendEmailNotifications) {
            if (config.mailConfig == null) {
                throw ConfigException("Missing mailing service configuration", 103)
            }

            try {
                // The property cannot be smart-cast, hence !!; the null case was already rejected
                // with code 103.
                config.mailConfig!!.postprocess()
            } catch (e: MailConfig.InvalidConfigurationException) {
                throw ConfigException(e, 104)
            }
        }
        if (config.licencePath == null) {
            throw ConfigException("Licence directory not specified", 106)
        }

        // Whatever checkLicences throws is not wrapped here and leaves as is.
        for (device in config.devices) {
            device.checkLicences()
        }

        // Groups without a provider config are skipped, and the first invalid one aborts. All
        // three provider kinds share code 109, so only the message tells them apart.
        config.groupsByCurrencyRateSource.forEach {
            if(it.getCurrencyProviderConfig() != null) {
                // This local config shadows the method parameter inside the lambda.
                val config = it.getCurrencyProviderConfig()!!
                if (!config.isValid) {
                    throw ConfigException("Currency rate provider config is invalid", 109)
                }
            }
        }

        config.groupsByPetrolSource.forEach {
            if(it.getPetrolProviderConfig() != null) {
                val config = it.getPetrolProviderConfig()!!
                if (!config.isValid) {
                    throw ConfigException("Petrol provider config is invalid", 109)
                }
            }
        }

        config.groupsByAlarmSource.forEach {
            if(it.getAlarmProviderConfig() != null) {
                val config = it.getAlarmProviderConfig()!!
                if (!config.isValid) {
                    throw ConfigException("Alarm provider config is invalid", 109)
                }
            }
        }

        // Both device-list failures share code 107.
        if(!config.hasValidDeviceList()){
            throw ConfigException("Invalid device specification", 107)
        }

        if(config.hasSeveralDevicesForOneMACAddress()){
            throw ConfigException("There are several devices configured for the same MAC-address.", 107)
        }

        try {
            // Client receives a runner that hands each task to Platform.runLater, so that work
            // executes on the JavaFX application thread.
            Client.initialize { Platform.runLater(it) }
            Client.getInstance().setSendBroadcastPackets(config.isUseBroadcastAddress)
            UDPClient.initialize()
        } catch (e: IOException) {
            logger.error(e.toString())
            throw ConfigException("Unable to initialize UDP client", 108)
        } catch (e: Exceptions.OperationFailed) {
            logger.error(e.toString())
            throw ConfigException("Unable to initialize UDP client", 108)
        }
        // Reached only when every check and both client initializations succeeded.
        Client.getInstance().useInternalWorkerThread()
    }

    /**
     * Configures logger according to values specified in configuration.
     *
     * @param config Configuration.
     * @throws IOException If an error occurs during configuring of the logger.
     */
    private fun configureLogger(config: CommonConfig) {
        // apply returns its non-null receiver, so the elvis branch throws only when fullLogPath is
        // null.
        config.fullLogPath?.apply {
            val logFilePattern = this
            // Level.parse accepts names such as "INFO" or integer strings and throws
            // IllegalArgumentException otherwise; that exception is not converted to a
            // ConfigException.
            val logLevel = Level.parse(config.logLevel)

            // key "" is the root logger.
            java.util.logging.Logger.getLogger("").apply {
                level = logLevel

                // In debug mode the existing handlers stay and only their levels change. Otherwise
                // they are replaced by a single rotating file handler.
                if (config.isDebug) {
                    for (handler in handlers) {
                        handler.level = logLevel
                    }
                } else {
                    for (handler in handlers) {
                        removeHandler(handler)
                    }
                    // The limit is 100 * 1024 = 102400 bytes per file and the count is 10, so
                    // logging rotates over up to ten files. The final true appends to existing
                    // logs across restarts.
                    FileHandler(logFilePattern, 100 * 1024, 10, true).apply {
                        setLevel(logLevel)
                        formatter = SimpleFormatter()
                        encoding = "UTF-8"

                        addHandler(this)
                    }
                }
            }
        } ?:
        throw ConfigException("Missing log path", 102)
    }

    /**
     * Creates a new GSON-object for reading a configuration
     * from an external file.
     *
     * @return GSON-object.
     */
    private fun setupGsonReader(): Gson {
        // Reading uses deserializers for MAC and IP addresses, the writer uses serializers, and
        // FirmwareTypeAdapter serves both.
        return GsonBuilder()
            .registerTypeAdapter(MacAddress::class.java, MacAddressDeserializer())
            .registerTypeAdapter(IpAddress::class.java, IpAddressDeserializer())
            .registerTypeAdapter(FirmwareType::class.java, FirmwareTypeAdapter())
            .create()
    }

    /**
     * Creates a new GSON-object for writing a configuration
     * to an external file.
     *
     * @return GSON-object.
     */
    private fun setupGsonWriter(): Gson {
        return GsonBuilder()
            .setPrettyPrinting()
            .registerTypeAdapter(IpAddress::class.java, IpAddressSerializer())
            .registerTypeAdapter(MacAddress::class.java, MacAddressSerializer())
            .registerTypeAdapter(FirmwareType::class.java, FirmwareTypeAdapter())
            .create()
    }

    /**
     * CONFIG_PATH is appended to getProjectDirectory() by plain string concatenation in every
     * method above.
     */
    companion object {
        /**
         * The relative from the project dir path to the file contains
         * configuration of devices and auxiliary equipments, like billing-boards
         * and charge-cards.
         */
        val CONFIG_PATH = "conf/config.json"
    }

    /**
     * Runs on construction, creating conf and any missing parents so that createNewFile in
     * writeConfiguration has a parent directory.
     */
    init {
        val testPath = File("${CommonConfig.getProjectDirectory()}/conf")
        if (!testPath.exists()) {
            testPath.mkdirs()
        }
    }
}
