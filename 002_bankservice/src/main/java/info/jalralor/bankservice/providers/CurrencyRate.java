package info.jalralor.bankservice.providers;

/**
 * Курс валюты в том виде, в каком его показывает панель: целое число сотых долей рубля (копеек).
 */
public class CurrencyRate {
    private final String currencyName;
    /**
     * In kopecks, 91.50 rubles is 9150. An int holds up to 21474836.47 rubles.
     */
    private final int purchaseRate;
    private final int sellRate;

    public CurrencyRate(String currencyName, int purchaseRate, int sellRate) {
        this.currencyName = currencyName;
        this.purchaseRate = purchaseRate;
        this.sellRate = sellRate;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public int getPurchaseRate() {
        return purchaseRate;
    }

    public int getSellRate() {
        return sellRate;
    }

    @Override
    public String toString() {
        return currencyName + " " + purchaseRate + "/" + sellRate;
    }
}
