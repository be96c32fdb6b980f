/*
 * Gson hook that writes a MacAddress as a JSON string holding its toString text; the matching
 * deserializer reads such strings back through MacAddress.parse.
 */
package info.jalralor.bankservice.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import info.jalralor.mega.net.MacAddress;

import java.lang.reflect.Type;

public class MacAddressSerializer implements JsonSerializer<MacAddress> {
    @Override
    public JsonElement serialize(MacAddress src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
