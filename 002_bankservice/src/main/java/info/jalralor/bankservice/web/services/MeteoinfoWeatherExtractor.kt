/*
 * Scrapes current weather observations from meteoinfo pages into string fields using Jsoup.
 * extractWeatherInfoFromMeteoinfoSource is the entry point: it clears the fields, parses the
 * observation page, then derives a second URL and parses it for precipitation chance. Parsing
 * scans table cells for label texts and copies the text of a neighbouring cell. All state lives in
 * the mutable fields, so each extraction overwrites the previous result, and isEmpty reports
 * whether anything was found.
 */
package info.jalralor.bankservice.web.services

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MeteoinfoWeatherExtractor {
    /**
     * Each field holds the raw cell text exactly as shown on the page, and an empty string means
     * the label was not found.
     */
    var atmospherePressure = ""
    var temperature = ""
    var relativeHumidity = ""
    var windDirection = ""
    var windSpeed = ""
    var cloudiness = ""
    var horizontalVisibility = ""
    var precipChance = ""

    private fun clearFields() {
        this.atmospherePressure = ""
        this.temperature = ""
        this.relativeHumidity = ""
        this.windDirection = ""
        this.windSpeed = ""
        this.cloudiness = ""
        this.horizontalVisibility = ""
        this.precipChance = ""
    }

    /**
     * True only when every field is still empty, for example when neither the main page nor the
     * fallback had any matching labels.
     */
    val isEmpty: Boolean
        get() = atmospherePressure == "" && temperature == "" && relativeHumidity == "" && windDirection == "" && windSpeed == "" && cloudiness == "" && horizontalVisibility == "" && precipChance == ""

    fun extractWeatherInfoFromMeteoinfoSource(url: String) {
        // Парсинг страницы метеоинфо
        clearFields()
        // This fetch is not wrapped in a try, so a connection or HTTP failure propagates to the
        // caller with the fields already cleared.
        var html = Jsoup.connect(url).get()
        // The page URL is passed along so the fallback request can send it as the referrer.
        this.parseMeteoinfoPogodaSource(html, url)

        // Открываем соответствующую страницу метеоинфо для Вероятности осадков
        var forecasts5000Url = url.replace("/pogoda/", "/forecasts5000/")

        // Precipitation is optional: any failure here returns quietly and keeps the fields already
        // filled. For example, a URL containing /pogoda/x becomes /forecasts5000/x.
        try {
            html = Jsoup.connect(forecasts5000Url).get()
            this.parseMeteoinfoForecastsSource(html)
        } catch (exception: Exception) {
            return  // Ошибка подключения или разбора
        }
    }

    fun parseMeteoinfoPogodaSource(html: Document, url: String) {
        var weatherInfo = html.body().getElementsByTag("th")
        // When there are no header cells, the fallback page is fetched and its data cells are
        // scanned instead. If that request fails, the list stays empty and no field is set.
        if (weatherInfo.size == 0) {
            try {
                val html2 = Jsoup.connect("https://meteoinfo.ru/hmc-output/observ/obs.php").referrer(url).get()
                weatherInfo = html2.body().getElementsByTag("td")
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
        }

        // The value is the text of the next sibling cell, and a later match overwrites an earlier
        // one.
        for (th in weatherInfo) {
            if (th.text().contains("\u0410\u0442\u043c\u043e\u0441\u0444\u0435\u0440\u043d\u043e\u0435 \u0434\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043d\u0430 \u0443\u0440\u043e\u0432\u043d\u0435 \u0441\u0442\u0430\u043d\u0446\u0438\u0438")) {
                atmospherePressure = th.nextElementSibling().text()
            } else if (th.text().contains("\u0422\u0435\u043c\u043f\u0435\u0440\u0430\u0442\u0443\u0440\u0430 \u0432\u043e\u0437\u0434\u0443\u0445\u0430")) {
                temperature = th.nextElementSibling().text()
            } else if (th.text().contains("\u041e\u0442\u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u0430\u044f \u0432\u043b\u0430\u0436\u043d\u043e\u0441\u0442\u044c")) {
                relativeHumidity = th.nextElementSibling().text()
            } else if (th.text().contains("\u041d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0432\u0435\u0442\u0440\u0430")) {
                windDirection = th.nextElementSibling().text()
            } else if (th.text().contains("\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0432\u0435\u0442\u0440\u0430")) {
                windSpeed = th.nextElementSibling().text()
            } else if (th.text().contains("\u0411\u0430\u043b\u043b \u043e\u0431\u0449\u0435\u0439 \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u0438")) {
                cloudiness = th.nextElementSibling().text()
            } else if (th.text().contains("\u0413\u043e\u0440\u0438\u0437\u043e\u043d\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0432\u0438\u0434\u0438\u043c\u043e\u0441\u0442\u044c")) {
                horizontalVisibility = th.nextElementSibling().text()
            }
        }
    }

    fun parseMeteoinfoForecastsSource(html: Document) {
        val weatherInfo = html.body().getElementsByTag("th")

        for (th in weatherInfo) {
            if (th.text().contains("\u0412\u0435\u0440\u043e\u044f\u0442\u043d\u043e\u0441\u0442\u044c \u043e\u0441\u0430\u0434\u043a\u043e\u0432")) {
                // The value is taken two cells to the right, which skips the cell directly after
                // the label.
                this.precipChance = th.nextElementSibling().nextElementSibling().text()
            }
        }
    }
}
