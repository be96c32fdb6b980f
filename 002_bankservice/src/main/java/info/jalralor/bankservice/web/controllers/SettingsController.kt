/*
 * Serves a settings page that shows and edits polling periods, feature flags and mail notification
 * settings, all held in the shared CommonConfig and FeaturesConfig objects. A GET renders the
 * current stored values. A POST validates the submitted fields and then applies them in a fixed
 * order. Polling periods come first, and they reschedule Quartz jobs and persist only when a
 * period changed. Feature flags follow and persist only when one differs. Mail settings come last
 * and always persist. After every save or rejection the private showSettings refills the model
 * from the config objects, so the page shows stored values rather than the submitted ones. A
 * separate endpoint fires every job in the default Quartz scheduler whose group name contains
 * "service".
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.web.QuartzServicesInitializer
import info.jalralor.bankservice.web.config.ConfigManager
import info.jalralor.bankservice.web.config.FeaturesManager
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpStatus
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.ResponseStatus

@Controller
@RequestMapping("/settings")
open class SettingsController
@Autowired
constructor(val config: CommonConfig,
            val features: FeaturesConfig,
            val featuresManager: FeaturesManager,
            val configManager: ConfigManager) {

    @RequestMapping(method = arrayOf(RequestMethod.GET))
    open fun showSettings(model: Model): String {
        // Fills the model with the stored values, with no saved message and no errors. The view
        // name it returns is discarded because the same name is returned below.
        showSettings(false, arrayOf(), model)

        return "settings_editor"
    }

    @RequestMapping(method = arrayOf(RequestMethod.GET), path = arrayOf("/trigger_services"))
    @ResponseStatus(HttpStatus.OK)
    open fun triggerServices() {
        // StdSchedulerFactory.getDefaultScheduler returns the process-wide default scheduler, so
        // this reaches jobs scheduled elsewhere in the application.
        val scheduler = StdSchedulerFactory.getDefaultScheduler()
        // groupContains matches on a substring, so a group named "myservices" would also be
        // triggered. Each matched job runs once now, in addition to its normal schedule.
        for (jobKey in scheduler.getJobKeys(GroupMatcher.groupContains("service")))
            scheduler.triggerJob(jobKey)
    }

    // Unchecked checkboxes are not submitted, so the Boolean parameters fall back to false when
    // absent. An empty numeric field binds to null, which the checks below turn into errors.
    @RequestMapping(method = arrayOf(RequestMethod.POST))
    open fun updateSettings(model: Model,
                       @RequestParam("devicePollingPeriod") devicePollingPeriod: Int?,
                       @RequestParam("providersPollingPeriod") providersPollingPeriod: Int?,
                       @RequestParam("authorization", defaultValue = "false") authorization: Boolean,
                       @RequestParam("bank", defaultValue = "false") bank: Boolean,
                       @RequestParam("alarms", defaultValue = "false") alarms: Boolean,
                       @RequestParam("gasStation", defaultValue = "false") gasStation: Boolean,
                       @RequestParam("sendEmailNotifications", defaultValue = "false") sendEmailNotifications: Boolean,
                       @RequestParam("smtpServerHost") smtpServerHost: String,
                       @RequestParam("smtpServerPort") smtpServerPort: Int?,
                       @RequestParam("isUseSsl", defaultValue = "false") isUseSsl: Boolean,
                       @RequestParam("sourceAddress") sourceAddress: String,
                       @RequestParam("login") login: String,
                       @RequestParam("password") password: String,
                       @RequestParam("destinationAddress") destinationAddress: String): String {
        // Any single error aborts the whole update, so partial settings are never applied.
        val errors = ArrayList<String>()
        if (providersPollingPeriod == null) errors.add("Поле периода опроса источников данных должно быть заполнено")
        if (devicePollingPeriod == null) errors.add("Поле периода опроса устройств должно быть заполнено")

        // Mail fields are checked only when notifications are on. When they are off, blank values
        // pass and are stored as submitted.
        if (sendEmailNotifications) {
            if (smtpServerHost == "") errors.add("11")
            if (smtpServerPort == null) errors.add("22")
            if (isUseSsl.toString() == "") errors.add("33")
            if (sourceAddress == "") errors.add("44")
            if (login == "") errors.add("55")
            // A blank password is accepted if one is already stored, because updateMail keeps the
            // stored password when the submitted one is blank.
            if (password == "" && config.mailConfig.password.isNullOrEmpty()) errors.add("66")
            if (destinationAddress == "") errors.add("77")
        }

        // Re-renders with the stored values plus the errors. The user's submitted input is not
        // echoed back.
        if (errors.any())
            return showSettings(false, errors.toTypedArray(), model)

        // The !! assertions cannot throw here, because a null period added an error and the method
        // returned above.
        updateConfiguration(providersPollingPeriod!!, devicePollingPeriod!!)
        // Flags are persisted only when at least one differs, so resubmitting unchanged flags
        // causes no write.
        if (bank != features.bank
                || alarms != features.alarms
                || authorization != features.authorization
                || gasStation != features.gasStation)
            updateFeatures(bank, alarms, authorization, gasStation)
        // an empty port (allowed only with notifications off) keeps the stored one
        updateMail(sendEmailNotifications, smtpServerHost, smtpServerPort ?: config.mailConfig.smtpServerPort, isUseSsl, sourceAddress, login, password, destinationAddress)

        // Model values are read back from config after all updates, so the page shows what was
        // just stored.
        return showSettings(true, arrayOf(), model)
    }

    // Runs before every handler in this controller, so each view receives the features object.
    @ModelAttribute("features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }

    // The password is always sent as blank, so the stored password is never rendered into the
    // form. A blank submit then keeps it.
    private fun showSettings(showSavedMessage: Boolean, errors: Array<String>, model: Model): String {
        model.addAllAttributes(mapOf(
                "devicePollingPeriod" to config.devicePollingPeriod,
                "providersPollingPeriod" to config.providersPollingPeriod,
                "showSavedMessage" to showSavedMessage,
                "errors" to errors,
                "sendEmailNotifications" to config.isSendEmailNotifications,
                "smtpServerHost" to config.mailConfig.smtpServerHost,
                "smtpServerPort" to config.mailConfig.smtpServerPort,
                "isUseSsl" to config.mailConfig.isUseSsl,
                "sourceAddress" to config.mailConfig.sourceAddress,
                "login" to config.mailConfig.login,
                "password" to "",
                "destinationAddress" to config.mailConfig.destinationAddress))
        return "settings_editor"
    }

    // Example: providers period 60→30 with the device period unchanged reschedules the three
    // provider services and writes the configuration once. With both periods unchanged, nothing is
    // rescheduled or written.
    private fun updateConfiguration(providersPollingPeriod: Int, devicePollingPeriod: Int) {
        var setData = false
        val quartzServicesInitializer = QuartzServicesInitializer()
        if (providersPollingPeriod != config.providersPollingPeriod) {
            // The new value is assigned before the update calls because they are given config to
            // read the period from.
            config.providersPollingPeriod = providersPollingPeriod
            quartzServicesInitializer.updateCurrencyRateProviderService(config)
            quartzServicesInitializer.updatePetrolPriceProviderService(config)
            quartzServicesInitializer.updateAlarmProviderServices(config)
            setData = true
        }
        if (devicePollingPeriod != config.devicePollingPeriod) {
            config.devicePollingPeriod = devicePollingPeriod
            quartzServicesInitializer.updatePollingService(config)
            setData = true
        }
        if(setData) {
            configManager.writeConfiguration(config)
        }
    }

    // All four flags are overwritten together, then persisted in one write.
    private fun updateFeatures(bank: Boolean,
                               alarms: Boolean,
                               authorization: Boolean,
                               gasStation: Boolean) {
        features.alarms = alarms
        features.bank = bank
        features.authorization = authorization
        features.gasStation = gasStation

        featuresManager.writeConfiguration(features)
    }

    // Always persists, so one POST can write the configuration twice: once here and once in
    // updateConfiguration.
    private fun updateMail(sendEmailNotifications: Boolean,
                           smtpServerHost: String,
                           smtpServerPort: Int,
                           isUseSsl: Boolean,
                           sourceAddress: String,
                           login: String,
                           password: String,
                           destinationAddress: String) {
        config.isSendEmailNotifications = sendEmailNotifications
        config.mailConfig.smtpServerHost = smtpServerHost
        config.mailConfig.smtpServerPort = smtpServerPort
        config.mailConfig.setUseSsl(isUseSsl)
        config.mailConfig.sourceAddress = sourceAddress
        config.mailConfig.login = login
        // A blank password leaves the stored one untouched.
        if (password != "") config.mailConfig.password = password
        config.mailConfig.destinationAddress = destinationAddress

        configManager.writeConfiguration(config)
    }
}
