package info.jalralor.bankservice.web.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import org.mozilla.universalchardet.ReaderFactory
import org.slf4j.LoggerFactory

/**
 * Manages a features configuration.
 */
class FeaturesManager {
    /**
     * Logger.
     */
    private val logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * Reads the features file; a missing file yields default features, while malformed JSON
     * propagates Gson's exception.
     */
    fun readConfiguration(): FeaturesConfig {
        File(CommonConfig.getProjectDirectory() + FEATURES_PATH).run {
            logger.info("Reading features file {}", absolutePath)

            if (!exists()) {
                logger.warn("FeaturesConfig file not found!, create empty features.")
                return FeaturesConfig()
            }

            // Unlike the main configuration, features are returned as parsed with no reference
            // setup or validation.
            return ReaderFactory.createReaderFromFile(this).use {
                setupGsonReader().fromJson(it, FeaturesConfig::class.java)
            }
        }
    }

    /**
     * Creates a new GSON-object for reading a configuration
     * from an external file.
     *
     * @return GSON-object.
     */
    private fun setupGsonReader(): Gson {
        // No custom adapters are needed here, unlike the main configuration reader.
        return GsonBuilder().create()
    }

    /**
     * Writes the features configuration.
     *
     * @param features Object describing a features configuration for a shop.
     * @return true if the features were written, false otherwise.
     */
    fun writeConfiguration(features: FeaturesConfig): Boolean {
        // Created beforehand because canWrite is false for a nonexistent file, which would
        // otherwise always report failure.
        if(!File(CommonConfig.getProjectDirectory() + FEATURES_PATH).exists()){
            File(CommonConfig.getProjectDirectory() +FEATURES_PATH).createNewFile()
        }
        return File(CommonConfig.getProjectDirectory() + FEATURES_PATH).run {
            if(this.canWrite()) {
                logger.info("Writing features to the file $absolutePath")

                // The stream is closed only when serialization succeeds; an exception leaves it
                // open and the file possibly truncated.
                val out = OutputStreamWriter(FileOutputStream(this), StandardCharsets.UTF_8)
                setupGsonWriter().toJson(features, out)

                out.close()
                return true
            } else {
                logger.warn("Cannot (re)write features to the file $absolutePath! Changes is not saved.")
                return false
            }
        }
    }

    /**
     * Creates a new GSON-object for writing a features configuration
     * to an external file.
     *
     * @return GSON-object.
     */
    private fun setupGsonWriter(): Gson {
        return GsonBuilder()
            .setPrettyPrinting()
            .create()
    }

    companion object {

        /**
         * The path, relative to the project directory, of the file
         * containing the features configuration.
         */
        val FEATURES_PATH = "conf/features.json"
    }
}
