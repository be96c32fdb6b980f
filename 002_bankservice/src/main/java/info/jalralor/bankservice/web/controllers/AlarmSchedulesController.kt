/*
 * Serves web pages for managing alarm schedule files: listing them, creating, renaming and
 * deleting a file, and adding, editing and removing the named cron alarms inside one. Every
 * handler goes through AlarmsFileManager, reading a whole schedule, changing it in memory and
 * writing it back, so the controller keeps no state of its own between requests. Bad input
 * re-renders the schedule or alarm editor view with an error flag and message instead of
 * redirecting, while successful changes redirect back to a schedule page. A schedule counts as
 * used when any alarm-source group in CommonConfig names its file as its local alarm file.
 */
package info.jalralor.bankservice.web.controllers

import info.jalralor.bankservice.config.CommonConfig
import info.jalralor.bankservice.config.FeaturesConfig
import info.jalralor.bankservice.web.alarms.Alarm
import info.jalralor.bankservice.web.alarms.AlarmsFileManager

import java.io.File
import kotlin.io.FileAlreadyExistsException

import org.quartz.CronExpression
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.web.bind.annotation.ModelAttribute
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam

@Controller
@RequestMapping("/alarms-schedules")
class AlarmSchedulesController @Autowired constructor(val config: CommonConfig,
                                                      val fileManager: AlarmsFileManager, val features: FeaturesConfig) {

    @RequestMapping(method = [RequestMethod.GET])
    fun showFiles(model: Model): String {
        model.addAttribute("scheduleFiles", fileManager.listFileNames())
        return "alarms_schedules"
    }

    /**
     * Fills the model for the draft page of a schedule that does not exist yet; the error message
     * is always built from fileName, and errors decides whether the page reports a failed create.
     */
    fun showNewSchedule(fileName: String?, model: Model, errors: Boolean): String {
        model.addAllAttributes(mapOf(
                "draft" to true,
                "errors" to errors,
                "newName" to fileName,
                "errorMessage" to "Unable to create $fileName.json"
        ))
        return "alarms_schedule"
    }

    @RequestMapping(method = [RequestMethod.GET], value = ["/{fileName}.json"])
    fun showSchedule(newFileName: String?, @PathVariable fileName: String, model: Model, errors: Boolean): String {
        // A request for a file that does not exist shows the draft creation page instead of
        // failing on the read.
        if (!fileManager.isFileExist(fileName)) {
            return showNewSchedule(fileName, model, errors)
        }
        val schedule = fileManager.readFile(fileName)
        // the schedule is in use when some group takes its alarms from this file
        val usedInGroup = config.groupsByAlarmSource.any { it.alarmProviderConfig?.localFileName == "$fileName.json" }
        model.addAllAttributes(mapOf(
                "draft" to false,
                "schedule" to schedule,
                "alarmNames" to schedule.names,
                "errors" to errors,
                "errorMessage" to "Unable rename $fileName.json to $newFileName.json",
                "fileName" to fileName,
                "scheduleUsed" to usedInGroup
        ))
        return "alarms_schedule"
    }

    /**
     * Keeps the rejected name and index in the model so the alarm editor can be shown again for
     * the same slot after an invalid cron value.
     */
    fun showAlarmWithError(name: String, value: String, index: Int, model: Model): String {
        model.addAllAttributes(mapOf(
            "alarmName" to name,
            "alarmIndex" to index,
            "errors" to true,
            "errorMessage" to "The $value is not cron expression, try to switch on Cron Expression Generator"
        ))
        return "alarm_editor"
    }

    @RequestMapping(method = [RequestMethod.GET], value = ["/{fileName}/{alarmIndex}"])
    fun showAlarm(@PathVariable fileName: String, @PathVariable alarmIndex: Int, model: Model): String {
        val schedule = fileManager.readFile(fileName)
        model.addAllAttributes(mapOf(
            "fileName" to fileName,
            "index" to alarmIndex,
            "errors" to false
        ))
        // An index at or past the alarm count, for example 3 in a file holding alarms 0 to 2,
        // opens an empty draft alarm with a Quartz cron value that fires every second.
        if (alarmIndex >= schedule.countAlarms()) {
            model.addAllAttributes(mapOf(
                "draft" to true,
                "alarmName" to  "Новое расписание",
                "alarmValue" to "* * * * * ?"
            ))
        } else {
            val alarm = schedule[alarmIndex]
            model.addAllAttributes(mapOf(
                "draft" to false,
                "alarmName" to alarm.name,
                "alarmValue" to alarm.value
            ))
        }
        return "alarm_editor"
    }

    /**
     * Both paths are mapped so that a delete sent from either the schedule page or the rename URL
     * removes the file.
     */
    @RequestMapping(path = ["/{fileName}", "/{fileName}/rename"], method = [RequestMethod.DELETE])
    fun removeSchedule(@PathVariable fileName: String): String {
        fileManager.removeFile(fileName)
        return "redirect:/alarms-schedules/"
    }

    @RequestMapping(method = [RequestMethod.GET], value = ["/create"])
    fun createSchedule(model: Model): String {
        return showNewSchedule("new_schedule", model, false)
    }

    @RequestMapping(method = [RequestMethod.POST], value = ["/create"])
    fun saveSchedule(@RequestParam(value = "newName") newFileName: String, model: Model): String {
        // Rejects names such as "..", "a/b" or "a\b" before they reach the file manager, so a
        // schedule can only be created directly in its own directory.
        if (!isPlainFileName(newFileName)) {
            return showNewSchedule(newFileName, model, true)
        }
        try {
            fileManager.createFile(newFileName)
        } catch (ex: FileAlreadyExistsException) {
            return showNewSchedule(newFileName, model, true)
        }
        return "redirect:/alarms-schedules/$newFileName.json"
    }

    @RequestMapping(method = [RequestMethod.POST], value = ["/{fileName}.json/rename"])
    fun renameSchedule(@PathVariable fileName: String,
                       @RequestParam(value = "newName") newFileName: String,
                       model: Model): String {
        if (!isPlainFileName(newFileName)) {
            // Failures leave the old file in place and show its page again with the error message
            // naming both files.
            return showSchedule(newFileName, fileName, model, true)
        }
        try {
            fileManager.renameFile(fileName, newFileName)
        } catch (ex: FileAlreadyExistsException) {
            return showSchedule(newFileName, fileName, model, true)
        }
        return "redirect:/alarms-schedules/$newFileName.json"
    }

    @RequestMapping(path = ["/{fileName}.json", "/{fileName}.json/rename"], method = [RequestMethod.PUT])
    fun createAlarm(@PathVariable fileName: String): String {
        val schedule = fileManager.readFile(fileName)
        // The next free index equals the current count, for example 2 for a file holding alarms 0
        // and 1, which showAlarm then opens as a draft.
        val indexOfNewAlarm = schedule.countAlarms()
        return "redirect:/alarms-schedules/$fileName.json/$indexOfNewAlarm"
    }

    @RequestMapping(method = [RequestMethod.POST], value = ["/{fileName}/{alarmIndex}"])
    fun changeAlarm(@PathVariable fileName: String, @PathVariable alarmIndex: Int, @RequestParam(value = "cronString") newValue: String, @RequestParam(value = "name") newName: String, model: Model): String {
        val schedule = fileManager.readFile(fileName)
        // Quartz validation requires a seconds field, so a five-field value such as "* * * * *" is
        // rejected, while "0 0 12 * * ?" is accepted.
        return if (CronExpression.isValidExpression(newValue)) {
            // Any index at or past the count appends to the end rather than placing the alarm at
            // that index, so index 10 in a file of 3 alarms becomes index 3.
            if (schedule.countAlarms() <= alarmIndex) {
                schedule.add(Alarm(newName, newValue))
            } else {
                val alarm = schedule[alarmIndex]
                alarm.name = newName
                alarm.value = newValue
            }
            fileManager.writeFile(fileName, schedule)
            "redirect:/alarms-schedules/$fileName/"
        } else {
            showAlarmWithError(newName, newValue, alarmIndex, model)
        }
    }

    @RequestMapping(method = [RequestMethod.DELETE], value = ["/{fileName}/{alarmIndex}"])
    fun removeAlarm(@PathVariable fileName: String, @PathVariable alarmIndex: Int): String {
        val schedule = fileManager.readFile(fileName)
        // An index out of range is ignored, but the schedule is still written back unchanged.
        if (schedule.countAlarms() > alarmIndex) {
            schedule.remove(alarmIndex)
        }
        fileManager.writeFile(fileName, schedule)
        return "redirect:/alarms-schedules/$fileName/"
    }

    /**
     * Puts the feature flags into the model of every view rendered by this controller.
     */
    @ModelAttribute("features")
    fun setupFeaturesConfig(): FeaturesConfig {
        return features
    }

    private fun isPlainFileName(name: String): Boolean {
        // The final check compares the name with the last path component that File derives from
        // it, so only a bare name with no directory part passes, for example "a.json" but not
        // "../a.json".
        return name != "." && name != ".." &&
                !name.contains('/') && !name.contains('\\') &&
                File(name).name == name
    }
}
