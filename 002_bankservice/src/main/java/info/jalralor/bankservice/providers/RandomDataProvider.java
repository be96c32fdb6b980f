/*
 * Test source: each load draws a new purchase rate, in kopecks, for each of six fixed currency
 * codes, and a sell rate 1.00 to 3.99 rubles above it.
 */
package info.jalralor.bankservice.providers;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Тестовый источник: случайные курсы (50.00-150.00 руб.) для нескольких валют
 */
public class RandomDataProvider extends InfoProvider<CurrencyRate> {

    private static final String[] CURRENCIES = {"USD", "EUR", "GBP", "CHF", "JPY", "CNY"};
    private final Random random = new Random();

    @Override
    protected List<CurrencyRate> load() {
        List<CurrencyRate> rates = new ArrayList<>();
        for (String name : CURRENCIES) {
            // Purchase is 5000-14999 kopecks; the sell rate adds 100-399, so 7000 gives a sell
            // rate of 7100-7399.
            int purchase = 5000 + random.nextInt(10000);
            rates.add(new CurrencyRate(name, purchase, purchase + 100 + random.nextInt(300)));
        }
        return rates;
    }
}
