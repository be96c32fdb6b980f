/*
 * Serves the HTML editor for display devices under /devices. GET handlers fill a Spring Model and
 * return the "device_editor" view. POST handlers validate the submitted form, then either
 * re-render that view with errors or apply the values and redirect to the owning group page. All
 * rendering goes through the unmapped showDevice overload, which turns individual field values
 * into the fixed set of model attributes the view reads. Each POST handler runs checkForm before
 * setDevice, and a new device is added to its group only after setDevice.
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.devices.DataStringProfile
import info.jalralor.bankservice.devices.Device
import info.jalralor.bankservice.web.config.ConfigManager
import info.jalralor.bankservice.web.petrol.PetrolMark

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
import org.springframework.web.multipart.MultipartFile

/**
 * Holds no per-request state; the three constructor-injected beans are shared by every handler,
 * and all mapped paths below are relative to /devices.
 */
@Controller
@RequestMapping("/devices")
class DevicesController @Autowired constructor(val config: CommonConfig, val configManager: ConfigManager, val features: FeaturesConfig) {
    /**
     * Opens the editor for an already stored device; both path variables must parse as UUIDs or
     * Spring rejects the request before this method runs.
     */
    @RequestMapping(path = ["/{groupID}/edit_device/{deviceID}"], method = [(RequestMethod.GET)])
    fun showDevice(@PathVariable deviceID: UUID,
                   @PathVariable groupID: UUID,
                   model: Model): String {
        // The stored device is checked against its own current values, so problems already present
        // in the saved configuration appear as errors as soon as the editor opens.
        val device = config.getDevice(deviceID)
        val errors = device.checkForm(device.name,
                device.ipAddress.toString(),
                device,
                device.macAddress,
                device.brightness,
                configManager)
        // Typed stored values are converted to strings and petrol marks are reduced to their names
        // here, because the render overload takes only the form-level representation.
        return showDevice(deviceID,
                groupID,
                device.name,
                device.ipAddress.toString(),
                macAddress = device.macAddress.toString(),
                currencies = device.currencies,
                petrols = device.petrolMarks.map { it.petrolName },
                brightness = device.brightness,
                autoBrightness = device.autoBrightness,
                stringData = device.stringData,
                speedOfDataString = device.speedOfDataString,
                adminIRPassword = device.remoteControlAdminPassword.toString(),
                userIRPassword = device.remoteControlUserPassword.toString(),
                errors = errors,
                model = model)
    }

    /**
     * Shows an empty editor for adding a device to the given group; only the lists, profile, group
     * and default passwords are put in the model, so the view gets no name, address, brightness or
     * errors.
     */
    @RequestMapping(path = ["/new_device/{groupID}"], method = [(RequestMethod.GET)])
    fun showNewDevice(@PathVariable groupID: UUID,
                      model: Model): String {
        // A blank Device is built only to read its default remote-control passwords; it is not
        // stored anywhere.
        val device = Device()
        // drop(1) leaves the first PetrolMark constant out of the choices, and the names are
        // joined with ";", the same separator the POST handlers split submitted petrols on.
        model.addAttribute(
                "petrolList",
                PetrolMark.values().drop(1).joinToString(";")
        )
        model.addAttribute("groupID", groupID)
        model.addAttribute("stringProfiles", DataStringProfile.values())
        // New devices start on the FROM_PARENT string profile rather than one of their own.
        model.addAttribute("currentStringProfile", DataStringProfile.FROM_PARENT)
        model.addAttribute("adminIRPassword", device.remoteControlAdminPassword)
        model.addAttribute("userIRPassword", device.remoteControlUserPassword)
        return "device_editor"
    }

    /**
     * Shared renderer for the edit page, both failed-POST paths and the failed delete. Null
     * currency and petrol lists fall back to "", while brightness, autoBrightness and the profile
     * are passed through as null.
     */
    fun showDevice(deviceID: UUID?,
                   groupID: UUID,
                   name: String,
                   ipAddress: String,
                   macAddress: String,
                   currencies: List<String>?,
                   petrols: List<String>?,
                   brightness: Int?,
                   autoBrightness: Boolean?,
                   stringData: String,
                   speedOfDataString: DataStringProfile?,
                   adminIRPassword: String,
                   userIRPassword: String,
                   errors: List<String>,
                   model: Model): String {
        // The license file name is derived from the MAC address: "00:1A:2B" becomes
        // "00-1A-2B.lic", and an empty MAC gives "". The petrol choice list is rebuilt exactly as
        // in showNewDevice.
        model.addAllAttributes(
                mapOf("groupID" to groupID,
                        "name" to name,
                        "ipAddress" to ipAddress,
                        "licenseFile" to if (macAddress.isEmpty()) "" else "${macAddress.replace(':', '-')}.lic",
                        "currencies" to (currencies ?: ""),
                        "petrols" to (petrols ?: ""),
                        "petrolList" to PetrolMark.values().drop(1).joinToString(";"),
                        "brightness" to brightness,
                        "commonStringData" to stringData,
                        "stringProfiles" to DataStringProfile.values(),
                        "currentStringProfile" to speedOfDataString,
                        "adminIRPassword" to adminIRPassword,
                        "userIRPassword" to userIRPassword,
                        "autoBrightness" to autoBrightness,
                        "errors" to errors)
        )
        // deviceID is added only when non-null. Both POST error paths pass null, so those
        // re-renders carry no deviceID attribute, while the GET and delete paths do.
        if (deviceID != null) model.addAttribute("deviceID", deviceID)
        return "device_editor"
    }

    /**
     * Applies an edit form to an existing device. The license upload and every other request
     * parameter are required, and brightness must be a number or empty.
     */
    @RequestMapping(path = ["/{groupID}/edit_device/{deviceID}"], method = [(RequestMethod.POST)])
    fun updateDevice( @PathVariable deviceID: UUID,
                      @PathVariable groupID: UUID,
                      @RequestParam(value = "name") name: String,
                      @RequestParam(value = "ipAddress") ipAddress: String,
                      @RequestParam(value = "licenseFileName") file: MultipartFile,
                      @RequestParam(value = "commonStringData") stringData: String,
                      @RequestParam(value = "speedModeDescription") speedOfDataString: String,
                      @RequestParam(value = "currencies") currencies: String,
                      @RequestParam(value = "petrols") petrols: String,
                      @RequestParam(value = "brightness") brightness: Int?,
                      @RequestParam(value = "adminIRPassword") adminIRPassword: String,
                      @RequestParam(value = "userIRPassword") userIRPassword: String,
                      @RequestParam(value = "autoBrightness") autoBrightness: String,
                      model: Model): String {
        val device = config.getDevice(deviceID)
        // Unlike the GET handler, which passes the stored MAC, validation here receives the
        // uploaded MultipartFile.
        val errors = device.checkForm(name, ipAddress, device, file, brightness, configManager)
        // On any error nothing is written to the device; the submitted raw strings are echoed back
        // so the user keeps their input.
        if (!errors.isEmpty()) {
            // Worked values: an upload named "00-1A-2B.lic" yields MAC "00:1A:2B". An
            // autoBrightness value of "autoBrightness,x" yields true, and any other first
            // comma-separated token yields false. Currencies "USD;EUR" become the list [USD, EUR].
            return showDevice(deviceID = null,
                    groupID = groupID,
                    name = name,
                    ipAddress = ipAddress,
                    // the MAC address is taken from the license file name
                    macAddress = file.originalFilename.split(".")[0].replace('-', ':'),
                    currencies = currencies.split(";"),
                    petrols = petrols.split(";"),
                    brightness = brightness,
                    autoBrightness = autoBrightness.split(",")[0] == "autoBrightness",
                    stringData = stringData,
                    speedOfDataString = DataStringProfile.fromDesc(speedOfDataString),
                    adminIRPassword = adminIRPassword,
                    userIRPassword = userIRPassword,
                    errors = errors,
                    model = model)
        }
        // The array order is positional: name, ipAddress, currencies, petrols, user password,
        // admin password, autoBrightness, speed, text; reordering these entries changes which field each
        // value lands in.
        device.setDevice(file, arrayOf(
                name,
                ipAddress,
                currencies,
                petrols,
                userIRPassword,
                adminIRPassword,
                autoBrightness,
                speedOfDataString,
                stringData
        ), brightness as Int, groupID, configManager)
        // The redirect target is the group that CommonConfig reports for this device at this
        // point, not the groupID taken from the path.
        return "redirect:/groups/${(config.findGroupByDeviceID(deviceID)).id}"
    }

    /**
     * Creates a device in the given group from the same form fields the edit handler accepts.
     */
    @RequestMapping(path = ["/new_device/{groupID}"], method = [(RequestMethod.POST)])
    fun createDevice(@PathVariable groupID: UUID,
                     @RequestParam(value = "name") name: String,
                     @RequestParam(value = "ipAddress") ipAddress: String,
                     @RequestParam(value = "licenseFileName") file: MultipartFile,
                     @RequestParam(value = "commonStringData") stringData: String,
                     @RequestParam(value = "speedModeDescription") speedOfDataString: String,
                     @RequestParam(value = "currencies") currencies: String,
                     @RequestParam(value = "petrols") petrols: String,
                     @RequestParam(value = "brightness") brightness: Int?,
                     @RequestParam(value = "adminIRPassword") adminIRPassword: String,
                     @RequestParam(value = "userIRPassword") userIRPassword: String,
                     @RequestParam(value = "autoBrightness") autoBrightness: String,
                     model: Model): String {
        // A fresh Device is created before validation so checkForm has an instance to validate
        // against.
        val device = Device()
        val errors = device.checkForm(name, ipAddress, device, file, brightness, configManager)
        if (!errors.isEmpty()) {
            return showDevice(deviceID = null,
                    groupID = groupID,
                    name = name,
                    ipAddress = ipAddress,
                    // the MAC address is taken from the license file name
                    macAddress = file.originalFilename.split(".")[0].replace('-', ':'),
                    currencies = currencies.split(";"),
                    petrols = petrols.split(";"),
                    brightness = brightness,
                    autoBrightness = autoBrightness.split(",")[0] == "autoBrightness",
                    stringData = stringData,
                    speedOfDataString = DataStringProfile.fromDesc(speedOfDataString),
                    adminIRPassword = adminIRPassword,
                    userIRPassword = userIRPassword,
                    errors = errors,
                    model = model)
        }
        // Uses the same positional array as updateDevice; the two arrays must stay in the same
        // order for setDevice to read both the same way.
        device.setDevice(file, arrayOf(
                name,
                ipAddress,
                currencies,
                petrols,
                userIRPassword,
                adminIRPassword,
                autoBrightness,
                speedOfDataString,
                stringData
        ), brightness as Int, groupID, configManager)
        // The device joins its group only after setDevice has run. A failed validation returns
        // earlier, so no partly filled device reaches the group.
        config.getGroup(groupID).addDevice(device)

        // Unlike the edit handler, this redirects to the groupID from the path, since that is the
        // group the device was just added to.
        return "redirect:/groups/$groupID"
    }

    /**
     * Deletes a device. The mapping accepts only the DELETE method, so the caller must send that
     * verb.
     */
    @RequestMapping(path = ["/{deviceID}"], method = [(RequestMethod.DELETE)])
    fun removeDevice(@PathVariable deviceID: UUID,
                     model: Model): String {
        // The owning group is resolved before removal so the redirect target is known once the
        // device is gone.
        val groupID = config.findGroupByDeviceID(deviceID).id
        val device = config.getDevice(deviceID)
        // Only IOException is handled here; any other exception from removal propagates out of the
        // handler.
        try {
            config.removeDevice(device)
        } catch (e: IOException) {
            // The failure is shown in the editor with the exception text as the single error.
            // Unlike the POST error paths, the real device ID is passed, so the re-rendered page
            // keeps its deviceID attribute.
            return this.showDevice(device.id,
                    groupID,
                    device.name,
                    device.ipAddress.toString(),
                    device.macAddress.toString(),
                    device.currencies,
                    device.petrolMarks.map { it.petrolName },
                    device.brightness,
                    device.autoBrightness,
                    device.stringData,
                    device.speedOfDataString,
                    device.remoteControlAdminPassword.toString(),
                    device.remoteControlUserPassword.toString(),
                    arrayListOf(e.toString()),
                    model)
        }
        return "redirect:/groups/$groupID"
    }

    @ModelAttribute(value = "features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }
}
