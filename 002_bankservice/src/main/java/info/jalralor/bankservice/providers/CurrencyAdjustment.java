package info.jalralor.bankservice.providers;

/**
 * Поправка к курсу Центробанка для одной валюты, в рублях; читается из config.json:
 * покупка = курс ЦБ + purchase, продажа = курс ЦБ + sell.
 */
public class CurrencyAdjustment {
    String currencyName;
    double purchase;
    double sell;

    /**
     * Поправка действительна, если указана валюта
     */
    public boolean isValid() {
        // An adjustment without a name never matches a rate in CentralBankDataProvider.
        return currencyName != null && !currencyName.isEmpty();
    }
}
