/*
 * Lists the sources of currency data, each with a readable description and a name used in the JSON
 * configuration. Gson reads the lowercase serialized names, while from and fromJSON match on
 * description and configName. Both fall back to STUB when nothing matches, so unknown input never
 * throws.
 */
package info.jalralor.bankservice.web.currencies

import com.google.gson.annotations.SerializedName

/**
 * Источник данных для свойств валют
 *
 * @param description читабельное описание источника данных
 * @param configName имя источника данных в JSON-конфигурации
 */
enum class DataProviderType(val description: String, val configName: String) {

    @SerializedName("stub") STUB("Тестовый источник", "stub"),
    @SerializedName("central_bank_rf") CENTRAL_BANK_RF("Глобальный источник(Данные с оф. сайта Центробанка)", "CentralBankRF"),
    @SerializedName("json") JSON("Источник .json файл", "json");

    companion object {
        fun from(description: String): DataProviderType {
            for (type in values()) {
                if (type.description == description)
                    return type
            }

            return STUB
        }

        /**
         * Matches configName rather than the serialized name, so "CentralBankRF" finds
         * CENTRAL_BANK_RF but "central_bank_rf" falls back to STUB.
         */
        fun fromJSON(fieldName: String): DataProviderType {
            for (type in values()) {
                if (type.configName == fieldName) {
                    return type
                }
            }

            return STUB
        }
    }

    override fun toString(): String {
        return description
    }
}
