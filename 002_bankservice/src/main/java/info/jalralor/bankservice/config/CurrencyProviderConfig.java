/*
 * Holds the settings for one currency-rate source: its address, the provider type and an optional
 * list of rate adjustments. isValid checks only the fields that the chosen type needs. equals and
 * hashCode identify a source by address and type alone, so two configs that differ only in their
 * adjustments are equal.
 */
package info.jalralor.bankservice.config;

import info.jalralor.bankservice.providers.CurrencyAdjustment;
import info.jalralor.bankservice.web.currencies.DataProviderType;

import java.util.List;
import java.util.Objects;

public class CurrencyProviderConfig {
    private String url;

    private DataProviderType dataProviderType;
    private List<CurrencyAdjustment> currencyAdjustments;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDataProviderType(DataProviderType dataProviderType) {
        this.dataProviderType = dataProviderType;
    }

    public CurrencyProviderConfig(String url, DataProviderType dataProviderType, List<CurrencyAdjustment> currencyAdjustments) {
        this.url = url;
        this.dataProviderType = dataProviderType;
        this.currencyAdjustments =  currencyAdjustments;
    }

    public String getUrl() {
        return url;
    }

    public List<CurrencyAdjustment> getCurrencyAdjustments() {
        return currencyAdjustments;
    }

    /**
     * Validity depends on the type: STUB needs nothing, JSON needs a non-empty url, and
     * CENTRAL_BANK_RF needs every adjustment to be valid. A null type or any other type passes.
     */
    public boolean isValid() {
        if (dataProviderType == DataProviderType.STUB) {
            return true;
        }
        else if (dataProviderType == DataProviderType.JSON) {
            return url != null && !url.isEmpty();
        }
        else if (dataProviderType == DataProviderType.CENTRAL_BANK_RF && currencyAdjustments != null) {
            // A null adjustment list (the group editor saves one) means no adjustments, as the provider reads it.
            for (CurrencyAdjustment currencyAdjustment : currencyAdjustments) {
                // The first invalid adjustment makes the whole config invalid; an empty list
                // passes.
                if (!currencyAdjustment.isValid()) {
                    return false;
                }
            }
        }
        return true;
     }

    public DataProviderType getDataProviderType() { return dataProviderType; }

    /**
     * Определяет равенство двух объектов.
     * @param obj объект для сравнения
     * @return true, если равно
    */
    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof CurrencyProviderConfig)){

            return false;

        }

        // The url is compared null-safely: two nulls match, but a null against a non-null does
        // not.
        if (((CurrencyProviderConfig) obj).getUrl() == null) {
            if(url != null) return false;
        }
        else if(!((CurrencyProviderConfig) obj).getUrl().equals(url)){
            return false;
        }

        if (((CurrencyProviderConfig) obj).getDataProviderType() == null) {
            if(dataProviderType != null) return false;
        }
        else if(!((CurrencyProviderConfig) obj).getDataProviderType().equals(dataProviderType)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal configs get equal hashes.
        return Objects.hash(url, dataProviderType);
    }
}
