/*
 * Gson hook that turns a JSON string into an IpAddress. It rejects JSON null and reports an
 * IllegalArgumentException from IpAddress.parse as a JsonParseException that quotes the offending
 * text.
 */
package info.jalralor.bankservice.config;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import info.jalralor.mega.net.IpAddress;

import java.lang.reflect.Type;

public class IpAddressDeserializer implements JsonDeserializer<IpAddress> {
    @Override
    public IpAddress deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
        try {
            // This exception is not an IllegalArgumentException, so it passes the catch below
            // unchanged.
            if (je.isJsonNull()) {
                throw new JsonParseException("IP adress should not be null");
            }
            return IpAddress.parse(je.getAsString());
        }
        catch (IllegalArgumentException e) {
            throw new JsonParseException("Not an IP address: " + je.getAsString());
        }
    }
}
