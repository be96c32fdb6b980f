package info.jalralor.bankservice.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import info.jalralor.bankservice.config.CurrencyProviderConfig;
import info.jalralor.bankservice.config.PetrolProviderConfig;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.web.currencies.DataProviderType;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each source type, as a group's config creates it, hands the listener the values a panel shows
 * (kopecks).
 */
class ProvidersTest {

    private static String url(String name) {
        return ProvidersTest.class.getResource("/providers/" + name).toString();
    }

    private static List<CurrencyRate> rates(CurrencyProviderConfig config) {
        Group group = new Group(null, null, "g", config, null, null, null, null, null);
        List<CurrencyRate> got = new ArrayList<>();
        group.createCurrencyRateProvider((rates, g) -> {
            assertSame(group, g);
            got.addAll(rates);
        }).loadData(group);
        return got;
    }

    @Test
    void jsonFileGivesRates() {
        assertEquals("[USD 9151/9320, EUR 9900/10101]",
                rates(new CurrencyProviderConfig(url("rates.json"), DataProviderType.JSON, null)).toString());
        // a source that cannot be read reaches no listener
        assertTrue(rates(new CurrencyProviderConfig("missing.json", DataProviderType.JSON, null)).isEmpty());
    }

    @Test
    void centralBankXmlGivesRatesWithTheGroupsAdjustments() {
        // read as config.json is
        CurrencyProviderConfig config = new Gson().fromJson("{\"url\": \"" + url("XML_daily.xml")
                + "\", \"dataProviderType\": \"central_bank_rf\", \"currencyAdjustments\": "
                + "[{\"currencyName\": \"USD\", \"purchase\": -1.5, \"sell\": 2.25}]}", CurrencyProviderConfig.class);
        assertTrue(config.isValid());
        assertEquals("[USD 9018/9393, EUR 9919/9919, JPY 6097/6097]", rates(config).toString());
    }

    @Test
    void jsonFileGivesPetrolPrices() {
        String path = Paths.get(URI.create(url("petrols.json"))).toString();
        Group group = new Group(null, null, "g", null, new PetrolProviderConfig(path, DataProviderType.JSON), null, null, null, null);
        List<Petrol> got = new ArrayList<>();
        group.createPetrolPriceProvider((petrols, g) -> got.addAll(petrols)).loadData(group);
        assertEquals("[92 5230, дт 6405]", got.toString());
    }

    @Test
    void pollingReadsOfATickerFile() throws IOException {
        String url = url("ticker.json");
        JsonDataProvider json = new JsonDataProvider();
        assertEquals("Курсы валют", json.getDataArray(url, "data").getString(0));
        assertEquals(1, json.getInt(url, "mode"));
        assertEquals("Погода #temperature", json.getString(url, "rstr[2]"));
        assertNull(json.getString(url, "weather"));
        // plain ticker text is no source: PollingService then sends the text itself
        assertThrows(IOException.class, () -> json.getDataArray("Курсы валют", "data"));
    }
}
