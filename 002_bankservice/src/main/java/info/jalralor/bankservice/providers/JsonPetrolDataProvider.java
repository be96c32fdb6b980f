package info.jalralor.bankservice.providers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Цены на топливо из JSON-файла или по URL: {"petrols": [{"name": "92", "price": 52.3}]} (в рублях,
 * name - марка топлива, как PetrolMark.petrolName).
 */
public class JsonPetrolDataProvider extends InfoProvider<Petrol> {

    private final String url;

    public JsonPetrolDataProvider(String url) {
        this.url = url;
    }

    @Override
    protected List<Petrol> load() throws IOException {
        // Petrol keeps whole kopecks, so the rouble price goes through toPanelValue before it is
        // stored.
        JSONArray petrols = new JsonDataProvider().getDataArray(url, "petrols");
        List<Petrol> result = new ArrayList<>();
        for (int i = 0; i < petrols.length(); i++) {
            JSONObject petrol = petrols.getJSONObject(i);
            // A grade without "name" or "price" makes getString or getDouble throw, so load()
            // returns no partial list.
            result.add(new Petrol(petrol.getString("name"), JsonDataProvider.toPanelValue(petrol.getDouble("price"))));
        }
        return result;
    }
}
