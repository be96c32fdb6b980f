/*
 * Holds the settings for one fuel-price source: its address and provider type. isValid checks that
 * a JSON source has a url, and equals and hashCode identify a source by both fields.
 * availableDataProviderTypes lists the types offered for selection.
 */
package info.jalralor.bankservice.config;

import info.jalralor.bankservice.web.currencies.DataProviderType;

import java.util.Objects;

public class PetrolProviderConfig {
    private String url;

    private DataProviderType dataProviderType;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDataProviderType(DataProviderType dataProviderType) {
        this.dataProviderType = dataProviderType;
    }

    public PetrolProviderConfig(String url, DataProviderType dataProviderType) {
        this.url = url;
        this.dataProviderType = dataProviderType;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Only a JSON source can fail, when its url is null or empty; STUB, null and any other type
     * are valid.
     */
    public boolean isValid() {
        if (dataProviderType == DataProviderType.STUB) {
            return true;
        }
        else if (dataProviderType == DataProviderType.JSON) {
           return url != null && !url.isEmpty();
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

        if(obj == null || !(obj instanceof PetrolProviderConfig)){

            return false;

        }

        // Fields are compared null-safely: two nulls match, but a null against a non-null does
        // not. The type is compared the same way below.
        if (((PetrolProviderConfig) obj).getUrl() == null) {
            if(url != null) return false;
        }
        else if(!((PetrolProviderConfig) obj).getUrl().equals(url)){
            return false;
        }

        if (((PetrolProviderConfig) obj).getDataProviderType() == null) {
            if(dataProviderType != null) return false;
        }
        else if(!((PetrolProviderConfig) obj).getDataProviderType().equals(dataProviderType)){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, dataProviderType);
    }

    /***
     * Возвращает все возможные провайдеры для прохождения по ним в интерфейсе с выбором по умолчанию
     * @return список всех возможных провайдер
     */
    public static DataProviderType[] availableDataProviderTypes() {
        // A new array is built on each call, so a caller may change it without affecting other
        // callers; STUB comes first.
        return new DataProviderType[]{DataProviderType.STUB, DataProviderType.JSON};
    }
}
