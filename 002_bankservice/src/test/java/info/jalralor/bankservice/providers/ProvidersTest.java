/*
 * Builds a group around a currency source config, asks it for a rate provider and loads it once.
 * Whatever reaches the listener is collected and compared as formatted CurrencyRate lists, for a
 * JSON file and for Central Bank XML with adjustments.
 */
package info.jalralor.bankservice.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;

import info.jalralor.bankservice.config.CurrencyProviderConfig;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.web.currencies.DataProviderType;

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
        // Only the currency config is set; the group's other configs are null.
        Group group = new Group(null, null, "g", config, null, null, null, null, null);
        List<CurrencyRate> got = new ArrayList<>();
        // The listener must get the same group it was loaded for; rates() returns right after
        // loadData, so only rates delivered during that call are counted.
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
        // USD is shifted by -1.50 and +2.25 rubles from one base of 9168: 9168-150=9018 and
        // 9168+225=9393. EUR and JPY have no adjustment, so their purchase and sell are equal.
        assertEquals("[USD 9018/9393, EUR 9919/9919, JPY 6097/6097]", rates(config).toString());
    }
}
