/*
 * Loads and saves GasStationConfig XML files under conf/gas-station/ inside the project directory,
 * building a new XmlMapper on each call. The path is plain string concatenation, so the project
 * directory must already end with a separator.
 */
package info.jalralor.bankservice.web.petrol

import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.dataformat.xml.XmlMapper

import info.jalralor.bankservice.config.CommonConfig

import java.io.File

class PetrolConfigAccessor {

    val configFileDirectory = "conf/gas-station/"

    fun read(fileName: String): GasStationConfig {
        val mapper = XmlMapper()
        // INDENT_OUTPUT affects only writing and changes nothing when reading.
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        val file = File(CommonConfig.getProjectDirectory() + configFileDirectory + fileName)

        return mapper.readValue(file, GasStationConfig::class.java)
    }

    fun write(fileName: String, config: GasStationConfig) {
        val mapper = XmlMapper()
        mapper.enable(SerializationFeature.INDENT_OUTPUT)
        val file = File(CommonConfig.getProjectDirectory() + configFileDirectory + fileName)

        // Overwrites any existing file at that path with indented XML.
        mapper.writeValue(file, config)
    }
}
