/*
 * Loads currency rates from an XML document, by default the central bank's daily feed. It reads
 * each Valute's CharCode and Value, optionally adds this provider's per-currency adjustments, and
 * turns the results into whole kopecks with JsonDataProvider.toPanelValue. The source is opened by
 * JsonDataProvider.open, so a local file path works as well as a URL. Any failure in load reaches
 * InfoProvider.loadData, which logs it and does not call the listener.
 */
package info.jalralor.bankservice.providers;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Курсы Центробанка РФ из его ежедневного XML (ValCurs/Valute: CharCode, Value за Nominal единиц,
 * с запятой). Покупка и продажа - курс ЦБ плюс поправки группы для этой валюты.
 */
public class CentralBankDataProvider extends InfoProvider<CurrencyRate> {

    private static final String DEFAULT_URL = "https://www.cbr.ru/scripts/XML_daily.asp";

    private final String url;
    private final List<CurrencyAdjustment> adjustments;
    private final boolean applyAdjustments;

    /**
     * @param url адрес XML; пустой - адрес ЦБ
     * @param adjustments поправки по валютам (может быть null)
     * @param applyAdjustments применять ли поправки
     */
    public CentralBankDataProvider(String url, List<CurrencyAdjustment> adjustments, boolean applyAdjustments) {
        // A null or empty url falls back to DEFAULT_URL.
        this.url = url == null || url.isEmpty() ? DEFAULT_URL : url;
        // A null list becomes an empty one, so load can loop without a null check.
        this.adjustments = adjustments == null ? Collections.emptyList() : adjustments;
        this.applyAdjustments = applyAdjustments;
    }

    @Override
    protected List<CurrencyRate> load() throws Exception {
        Document document;
        try (InputStream in = JsonDataProvider.open(url)) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        List<CurrencyRate> rates = new ArrayList<>();
        NodeList valutes = document.getElementsByTagName("Valute");
        for (int i = 0; i < valutes.getLength(); i++) {
            Element valute = (Element) valutes.item(i);
            // A Valute with no CharCode or Value makes item(0) return null and load throws.
            String name = valute.getElementsByTagName("CharCode").item(0).getTextContent().trim();
            // The feed writes decimals with a comma, so it is replaced before parsing, e.g.
            // "92,5012" becomes 92.5012.
            double value = Double.parseDouble(valute.getElementsByTagName("Value").item(0).getTextContent().trim().replace(',', '.'));
            double purchase = value;
            double sell = value;
            if (applyAdjustments) {
                // Every entry for the currency is added, so two entries for USD both apply.
                for (CurrencyAdjustment adjustment : adjustments) {
                    if (name.equals(adjustment.currencyName)) {
                        // BigDecimal.valueOf works from each double's shortest decimal string, so
                        // the sum avoids binary drift, e.g. 92.5012 + 0.5 = 93.0012 exactly.
                        purchase = BigDecimal.valueOf(purchase).add(BigDecimal.valueOf(adjustment.purchase)).doubleValue();
                        sell = BigDecimal.valueOf(sell).add(BigDecimal.valueOf(adjustment.sell)).doubleValue();
                    }
                }
            }
            // toPanelValue rounds half up to kopecks, e.g. 93.0012 becomes 9300.
            rates.add(new CurrencyRate(name, JsonDataProvider.toPanelValue(purchase), JsonDataProvider.toPanelValue(sell)));
        }
        return rates;
    }
}
