package info.jalralor.bankservice.web.config.gson

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import info.jalralor.bankservice.devices.FirmwareType

/**
 * Writes the constant's name, as Gson's default does, so the headless reader (no adapter) reads the
 * same file; a missing or unknown name reads as UNDEFINED, so the panel type is detected again.
 */
class FirmwareTypeAdapter : TypeAdapter<FirmwareType>() {

    override fun write(out: JsonWriter, value: FirmwareType?) {
        // A null type is written as JSON null, and read() turns that back into UNDEFINED.
        out.value(value?.name)
    }

    override fun read(reader: JsonReader): FirmwareType {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return FirmwareType.UNDEFINED
        }
        val name = reader.nextString()
        // Names are compared exactly, so an unknown or differently cased name reads as UNDEFINED
        // instead of failing the whole config.
        return FirmwareType.values().firstOrNull { it.name == name } ?: FirmwareType.UNDEFINED
    }
}
