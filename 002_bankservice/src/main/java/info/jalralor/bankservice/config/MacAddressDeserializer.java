/*
 * Gson hook that turns a JSON string into a MacAddress. It rejects JSON null and reports an
 * IllegalArgumentException from MacAddress.parse as a JsonParseException that quotes the offending
 * text.
 */
package info.jalralor.bankservice.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import info.jalralor.mega.net.MacAddress;

import java.lang.reflect.Type;

public class MacAddressDeserializer implements JsonDeserializer<MacAddress> {
    @Override
    public MacAddress deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        try {
            // This exception is not an IllegalArgumentException, so it passes the catch below
            // unchanged.
            if (je.isJsonNull()) {
                throw new JsonParseException("MacAddress should not be null");
            }
            return MacAddress.parse(je.getAsString());
        }
        catch (IllegalArgumentException e) {
            throw new JsonParseException("Not a MAC address: " + je.getAsString());
        }
    }
}
