/*
 * Serves the /groups pages, which list groups, open an editor for one group, apply the editor's
 * form, and delete or add groups, all on the single injected CommonConfig. Both GET handlers pass
 * config to configManager.writeConfiguration before reading it. The POST, DELETE and PUT handlers
 * change config in memory and redirect to /groups, so the next listing request makes that call
 * again with the changed state. The editor model carries each provider's active flag and current
 * values, and updateGroup uses the submitted switcher states to update, create or clear each
 * provider config.
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.AlarmProviderConfig
import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.CurrencyProviderConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.config.PetrolProviderConfig
import info.jalralor.bankservice.devices.DataStringProfile
import info.jalralor.bankservice.devices.Group
import info.jalralor.bankservice.web.alarms.AlarmsFileManager
import info.jalralor.bankservice.web.config.ConfigManager
import info.jalralor.bankservice.web.currencies.DataProviderType

import java.io.IOException
import java.util.UUID

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam

@Controller
@RequestMapping("/groups")
class GroupsController
@Autowired
constructor(
        val config: CommonConfig,
        val features: FeaturesConfig,
        val configManager: ConfigManager,
        val alarmsManager: AlarmsFileManager
) {
    @RequestMapping(method = arrayOf(RequestMethod.GET))
    fun showGroups(model: Model) : String {
        configManager.writeConfiguration(config)
        model.addAttribute("groups", config.groups)
        return "groups_list"
    }

    @RequestMapping(path = arrayOf("/{groupID}"), method = arrayOf(RequestMethod.GET))
    fun showGroup(@PathVariable groupID: UUID, model: Model) : String {
        configManager.writeConfiguration(config)
        // An unknown groupID renders the list view directly rather than redirecting, so the
        // browser URL stays at /groups/{id}.
        val group = config.getGroup(groupID) ?: return showGroups(model)

        // A provider counts as active only when its config is non-null and isValid() returns true;
        // a null config yields false through the elvis operator.
        val isAlarmActive = group.alarmProviderConfig?.isValid() ?: false
        val isCurrenciesActive = group.currencyProviderConfig?.isValid() ?: false
        val isPetrolActive = group.petrolProviderConfig?.isValid() ?: false

        // Each !! is reached only when the matching flag is true, which already required a
        // non-null config. Inactive providers get an empty string or STUB so the form always has a
        // value to show.
        val alarmFileName         = if (isAlarmActive)      group.alarmProviderConfig!!.localFileName else ""
        val currenciesDataType    = if (isCurrenciesActive) group.currencyProviderConfig!!.dataProviderType else DataProviderType.STUB
        val currenciesUrl         = if (isCurrenciesActive) group.currencyProviderConfig!!.url else ""
        val petrolDataType        = if (isPetrolActive)     group.petrolProviderConfig!!.dataProviderType else DataProviderType.STUB
        val petrolUrl             = if (isPetrolActive)     group.petrolProviderConfig!!.url else ""

        // FROM_PARENT is left out of the profiles offered in the editor.
        val stringProfiles = DataStringProfile.values().filter { it != DataStringProfile.FROM_PARENT }

        // Each *State entry is "off" when its provider is active and "on" when it is not, exactly
        // as these conditionals compute it.
        model.addAllAttributes(mapOf(
                "group"                 to group,

                "alarmState"            to if (isAlarmActive) "off" else "on",
                "currenciesState"       to if (isCurrenciesActive) "off" else "on",
                "petrolState"           to if (isPetrolActive) "off" else "on",
                "alarmFileNames"        to alarmsManager.listFileNames(),
                "alarmFileName"         to alarmFileName,
                "currenciesDataTypes"   to DataProviderType.values(),
                "currenciesDataType"    to currenciesDataType,
                "currenciesUrl"         to currenciesUrl,
                "petrolDataTypes"       to PetrolProviderConfig.availableDataProviderTypes(),
                "petrolDataType"        to petrolDataType,
                "petrolUrl"             to petrolUrl,

                "stringProfiles"        to stringProfiles,
                "currentStringProfile"  to group.speedOfDataString
        ))

        return "groups_editor"
    }

    @RequestMapping(path = arrayOf("/{groupID}"), method = arrayOf(RequestMethod.POST))
    fun updateGroup(
            @PathVariable groupID: UUID,
            @RequestParam("name") name: String,

            @ModelAttribute("switcherAlarmState") stateAlarmButton: String,
            @ModelAttribute("switcherCurrenciesState") stateCurrenciesButton: String,
            @ModelAttribute("switcherPetrolState") statePetrolButton: String,

            @RequestParam(value = "alarmFileName", defaultValue = "") alarmFileName: String,

            @RequestParam(value = "currenciesUrl", defaultValue = "") currenciesFileName: String,
            @RequestParam(value = "currenciesDataType", required = false) currenciesTypeName: String?,

            @RequestParam(value = "petrolUrl", defaultValue = "") petrolFileName: String,
            @RequestParam(value = "petrolDataType", required = false) petrolTypeName: String?,

            @RequestParam(value = "speedModeDescription", required = false) modeDescription: String?,

            @RequestParam(value = "commonStringData", defaultValue = "") stringData: String
    ) : String? {
        // The groupID must exist: getGroup can return null, and the !! on the next access then
        // throws.
        val group = config.getGroup(groupID)
        group?.name = name

        group!!.commonStringData = stringData
        group.speedOfDataString = DataStringProfile.fromDesc(modeDescription)

        // The alarm provider is kept only when the switcher is "on" and a file name was chosen. An
        // existing config gets only its url replaced by the local path that alarmsManager
        // resolves, and every other case sets it to null.
        if (!alarmFileName.isEmpty() && stateAlarmButton == "on") {
            val fullName = alarmsManager.getLocalPathToFile(alarmFileName)
            if (group.alarmProviderConfig != null) {
                group.alarmProviderConfig?.url = fullName
            } else {
                group.alarmProviderConfig = AlarmProviderConfig(fullName)
            }
        } else {
            group.alarmProviderConfig = null
        }

        // With the switcher "on", currenciesDataType must be submitted, because the !! throws when
        // it is missing. An existing config is changed in place, and a new one is built with null
        // as its third argument.
        if (stateCurrenciesButton == "on") {
            if (group.currencyProviderConfig != null) {
                group.currencyProviderConfig?.url = currenciesFileName
                group.currencyProviderConfig?.dataProviderType = DataProviderType.from(currenciesTypeName!!)
            } else {
                group.currencyProviderConfig = CurrencyProviderConfig(
                        currenciesFileName, DataProviderType.from(currenciesTypeName!!),
                        null
                )
            }
        } else {
            group.currencyProviderConfig = null
        }

        // This follows the same rule as currencies: "on" requires petrolDataType, an existing
        // config is updated in place, and any other switcher value removes it.
        if (statePetrolButton == "on") {
            if (group.petrolProviderConfig != null) {
                group.petrolProviderConfig?.url               = petrolFileName
                group.petrolProviderConfig?.dataProviderType = DataProviderType.from(petrolTypeName!!)
            } else {
                group.petrolProviderConfig = PetrolProviderConfig(
                        petrolFileName, DataProviderType.from(petrolTypeName!!)
                )
            }
        } else {
            group.petrolProviderConfig = null
        }

        // The redirect sends the browser to the list, and a refresh there repeats the GET rather
        // than this POST.
        return "redirect:/groups"
    }

    @RequestMapping(path = arrayOf("/{groupID}"), method = arrayOf(RequestMethod.DELETE))
    fun deleteGroup(@PathVariable groupID: UUID, model: Model) : String {
        try {
            // The nullable getGroup result is passed straight to removeGroup. An IOException
            // renders the editor with that group and the exception under "error".
            config.removeGroup(config.getGroup(groupID))
            return "redirect:/groups"
        } catch (e: IOException) {
            model.addAllAttributes(mapOf(
                    "group" to config.getGroup(groupID),
                    "error" to e
            ))
            return "groups_editor"
        }
    }

    @RequestMapping(method = arrayOf(RequestMethod.PUT))
    fun addGroup(): String {
        // Each PUT appends a new group named "no name" with every other constructor argument null,
        // and it can be edited afterwards.
        config.addGroup(Group(null, null, "no name", null, null, null, null, null, null))
        return "redirect:/groups"
    }

    // Spring calls this before every handler in this controller, so each view's model contains
    // "features".
    @ModelAttribute("features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }
}
