/*
 * Gson hook that writes an IpAddress as a JSON string holding its toString text; the matching
 * deserializer reads such strings back through IpAddress.parse.
 */
package info.jalralor.bankservice.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import info.jalralor.mega.net.IpAddress;

import java.lang.reflect.Type;

public class IpAddressSerializer implements JsonSerializer<IpAddress> {
    @Override
    public JsonElement serialize(IpAddress src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
