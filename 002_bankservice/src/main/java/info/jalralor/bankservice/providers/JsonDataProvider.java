package info.jalralor.bankservice.providers;

import info.jalralor.bankservice.config.CommonConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Курсы валют из JSON-файла или по URL: {"rates": [{"name": "USD", "purchase": 91.5, "sell": 93.2}]}
 * (в рублях). Также читает отдельные значения JSON-объекта для сервиса опроса.
 */
public class JsonDataProvider extends InfoProvider<CurrencyRate> {

    private String url;

    public JsonDataProvider() {
    }

    public JsonDataProvider(String url) {
        this.url = url;
    }

    @Override
    protected List<CurrencyRate> load() throws IOException {
        // Needs the URL constructor; with the no-arg one, url is null and new File throws
        // NullPointerException.
        JSONArray rates = getDataArray(url, "rates");
        List<CurrencyRate> result = new ArrayList<>();
        for (int i = 0; i < rates.length(); i++) {
            JSONObject rate = rates.getJSONObject(i);
            result.add(new CurrencyRate(rate.getString("name"), toPanelValue(rate.getDouble("purchase")), toPanelValue(rate.getDouble("sell"))));
        }
        return result;
    }

    /**
     * Массив под ключом key
     */
    public JSONArray getDataArray(String url, String key) throws IOException {
        return readObject(url).getJSONArray(key);
    }

    /**
     * Число под ключом key; без ключа - исключение
     */
    public int getInt(String url, String key) throws IOException {
        // A missing key or a non-number throws the unchecked JSONException.
        return readObject(url).getInt(key);
    }

    /**
     * Строка под ключом key (ключ берётся как есть, например "rstr[3]"); null, если ключа нет
     */
    public String getString(String url, String key) throws IOException {
        return readObject(url).optString(key, null);
    }

    private static JSONObject readObject(String url) throws IOException {
        // Every call opens and reads the source again, so several getters mean several reads.
        try (InputStream in = open(url)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Открывает файл (относительный путь - от директории проекта) или, если такого файла нет, URL
     */
    static InputStream open(String url) throws IOException {
        File file = new File(url);
        if (!file.isAbsolute()) {
            // Joined by plain concatenation, with no separator added between directory and name.
            file = new File(CommonConfig.getProjectDirectory() + url);
        }
        return file.isFile() ? new FileInputStream(file) : new URL(url).openStream();
    }

    /**
     * Рубли в целое число копеек, как их показывает панель, половина копейки - вверх: 91.505 -> 9151
     */
    static int toPanelValue(double rubles) {
        // HALF_UP rounds away from zero, so -0.005 becomes -1. Results beyond int range wrap
        // silently in intValue.
        return BigDecimal.valueOf(rubles).setScale(2, RoundingMode.HALF_UP).movePointRight(2).intValue();
    }
}
