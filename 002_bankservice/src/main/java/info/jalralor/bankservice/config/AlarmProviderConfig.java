package info.jalralor.bankservice.config;

import java.io.File;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс конфигурационной информации по поставщикам данных об аварийной ситуации.
 */
public class AlarmProviderConfig {
    /**
     * Строка с адресом/путём к файлу/урлу источнику данных об аварии
     */
    private String url;
    private  final transient Logger logger = LoggerFactory.getLogger(AlarmProviderConfig.class);

    /**
     * Конструктор
     * @param url адрес/путь к файлу/урл источнику данных об аварии
     */
    public AlarmProviderConfig(String url) {
        this.url = url;
    }

    /**
     * Пустой конструктор
     */
    public AlarmProviderConfig() {

    }

    /**
     * Возвращает строку с адресом/путём к файлу/урлу источнику данных об аварии.
     * @return строку с адресом/путём к файлу/урлу источнику данных об аварии
     */
    public String getUrl() {
        if (isLocalFile()) {
            return "file:///" + CommonConfig.getProjectDirectory() + url;
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Проверяет валидность конфигурации
     * @return true, если валидная, false в противном случае
     */
    public boolean isValid() {
        return this.url != null;
    }

    /**
     * Сравнение двух объектов на равенство
     * @param obj объект для сравнения
     * @return результат сравнения
     */
    @Override
    public boolean equals(Object obj) {

        if(obj == null || !(obj instanceof AlarmProviderConfig)){
            return false;
        }

        AlarmProviderConfig other = (AlarmProviderConfig) obj;
        // Both sides go through getUrl(), so a relative path is compared after the project
        // directory prefix is added.
        if (other.getUrl() == null) {
            if (url != null) {
                return false;
            }
        }
        else if(!other.getUrl().equals(getUrl())){
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUrl());
    }

    /**
     * Returns an empty string both for remote sources and for a local file that does not exist on
     * disk.
     */
    public String getLocalFileName() {
        if (!isLocalFile()) {
            return "";
        }

        File file = new File(CommonConfig.getProjectDirectory() + url);

        if (!file.exists()) {
            return "";
        }

        return file.getName();
    }

    /**
     * Any url that has none of the three scheme prefixes anywhere in it counts as a path relative
     * to the project directory; null is never local.
     */
    public boolean isLocalFile() {
        return url != null && !url.contains("file:///") && !url.contains("http://") && !url.contains("https://");
    }
}
