package info.jalralor.bankservice.config;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Часть общей конфигурации системы, задающая настройки почтового клиента
 * @see CommonConfig
 */
public class MailConfig {

    private boolean useSsl;
    private String smtpServerHost;
    private int smtpServerPort;
    private String sourceAddress;
    private String login;
    private String password;
    private String destinationAddress;

    /**
     * Derived from the string fields in postprocess; transient, so not written to or read from
     * JSON.
     */
    private transient InternetAddress sourceInternetAddress;
    private transient InternetAddress[] destinationInternetAddresses;

    /**
     * Использование SSL для соединения с SMTP-сервером
     * @return Использовать SSL или нет
     */
    public boolean isUseSsl() {
        return useSsl;
    }

    /**
     * Домен (адрес) SMTP-сервера
     * @return домен SMTP-сервера
     */
    public String getSmtpServerHost() {
        return smtpServerHost;
    }

    /**
     * Порт SMTP-сервера
     * @return Порт SMTP-сервера
     */
    public int getSmtpServerPort() {
        return smtpServerPort;
    }

    /**
     * Адрес почтового ящика отправителя
     * @return адрес почтового ящика
     */
    public String getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Имя пользователя для аутентификации
     * @return Имя пользователя
     */
    public String getLogin() {
        return login;
    }

    /**
     * Пароль для аутентификации пользователя
     * @return Пароль пользователя
     */
    public String getPassword() {
        return password;
    }

    /**
     * Адрес почтового ящика получателя
     * @return Адрес почтового ящика получателя
     */
    public String getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Исходящий почтовый ящик в виде InternetAddress
     * @return подготовленный для работы Email
     */
    public InternetAddress getSourceInternetAddress() {
        return sourceInternetAddress;
    }

    /**
     * Адрес получателя в виде InternetAddress
     * @return подготовленные для работы адреса получателей
     */
    public InternetAddress[] getDestinationInternetAddresses() {
        return destinationInternetAddresses;
    }

    /**
     * Исключение для периода постобработки конфигурации
     */
    public static class InvalidConfigurationException extends Exception {
        public InvalidConfigurationException(String message) {
            super(message);
        }
        public InvalidConfigurationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Метод для постобработки файла конфигурации
     * @throws InvalidConfigurationException В случае ошибок парсинга
     */
    public void postprocess() throws InvalidConfigurationException {
        try {
            // Only the first parsed address is used as sender; an empty list gives
            // IndexOutOfBoundsException, reported as a configuration error.
            sourceInternetAddress = InternetAddress.parse(sourceAddress)[0];
            // The destination string may hold several comma-separated addresses.
            destinationInternetAddresses = InternetAddress.parse(destinationAddress);
        } catch (AddressException | IndexOutOfBoundsException | NullPointerException e) {
            throw new InvalidConfigurationException("Missing source or destination maxilbox address",  e);
        }

        if (smtpServerHost == null) {
            throw new InvalidConfigurationException("Missing smtp server host");
        }
        // Accepted ports are 0 to 32766, below Short.MAX_VALUE.
        if (smtpServerPort < 0 || smtpServerPort >= Short.MAX_VALUE) {
            throw new InvalidConfigurationException("Invalid smtp server port: " + smtpServerPort);
        }

        if (login == null) {
            throw new InvalidConfigurationException("Missing source mailbox login");
        }

        if (password == null) {
            throw new InvalidConfigurationException("Missing source mailbox password");
        }
    }

    /**
     * Метод возвращает информацию о валидности всех возможных полей в конфигурации
     * @return true, если все поля заданы и порт в допустимом диапазоне, иначе false
     */
    public boolean isValidConfig() {
        // Stays false until postprocess or the setters fill the parsed addresses; port 0 passes
        // postprocess but fails here.
        return sourceInternetAddress != null &&
                destinationInternetAddresses != null &&
                smtpServerHost != null &&
                smtpServerPort > 0 &&
                login != null &&
                smtpServerPort < Short.MAX_VALUE &&
                password != null;
    }

    /**
     * Устанавливает адреса получателей сообщений
     * @param destinationInternetAddresses адреса получателей в виде массива
     */
    public void setDestinationInternetAddresses(InternetAddress[] destinationInternetAddresses) {
        this.destinationInternetAddresses = destinationInternetAddresses;
    }

    /**
     * Устанавливает почтовый сервер отправителя сообщений
     * @param smtpServerHost почтовый сервер отправителя
     */
    public void setSmtpServerHost(String smtpServerHost) {
        this.smtpServerHost = smtpServerHost;
    }

    /**
     * Устанавливает адрес отправителя сообщений
     * @param sourceInternetAddress адрес отправителя
     */
    public void setSourceInternetAddress(InternetAddress sourceInternetAddress) {
        this.sourceInternetAddress = sourceInternetAddress;
    }

    /**
     * Устанавливает свойства соединения: порт
     * @param smtpServerPort номер порта
     */
    public void setSmtpServerPort(int smtpServerPort) {
        this.smtpServerPort = smtpServerPort;
    }

    /**
     * Устанавливает свойства соединения: признак использования SSL
     * @param useSsl признак использования SSL
     */
    public void setUseSsl(boolean useSsl) {
        this.useSsl = useSsl;
    }

    /**
     * Устанавливает адреса получателей сообщений
     * @param destinationAddress адреса получателей
     */
    public void setDestinationAddress(String destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    /**
     * Устанавливает свойства соединения: имя пользователя для аутентификации
     * @param login имя пользователя для аутентификации
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Устанавливает свойства соединения: пароль пользователя
     * @param password пароль пользователя
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Устанавливает адрес отправителя сообщений
     * @param sourceAddress адрес отправителя
     */
    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }
}
