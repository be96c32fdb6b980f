package info.jalralor.bankservice.web.alarms

import com.google.gson.GsonBuilder
import info.jalralor.bankservice.config.CommonConfig
import java.io.File
import kotlin.io.FileAlreadyExistsException

/**
 * Alarm schedule files (JSON, see README) in a folder under the project directory. A name may be
 * given with or without ".json": both name the same file.
 *
 * @param dir folder relative to the project directory, e.g. "conf/schedules/"
 */
class AlarmsFileManager(private val dir: String) {

    private val gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * "a" and "a.json" map to the same file. The check is case-sensitive, so "a.JSON" becomes
     * "a.JSON.json".
     */
    private fun fileName(name: String) = if (name.endsWith(".json")) name else "$name.json"

    /**
     * The project directory and dir are joined as plain strings, not as path parts.
     */
    private fun file(name: String) = File(CommonConfig.getProjectDirectory() + dir, fileName(name))

    /**
     * Names of the schedule files, with ".json", sorted
     */
    fun listFileNames(): List<String> {
        // listFiles gives null for a missing or unreadable folder, and that reads as no schedules.
        val files = File(CommonConfig.getProjectDirectory() + dir).listFiles() ?: return emptyList()
        return files.filter { it.isFile && it.name.endsWith(".json") }.map { it.name }.sorted()
    }

    /**
     * Path relative to the project directory, as AlarmProviderConfig keeps it
     */
    fun getLocalPathToFile(name: String): String = dir + fileName(name)

    fun isFileExist(name: String): Boolean = file(name).isFile

    fun readFile(name: String): AlarmSchedule {
        // Gson gives null for an empty file, which reads as an empty schedule. A missing file
        // throws instead.
        return file(name).reader(Charsets.UTF_8).use { gson.fromJson(it, AlarmSchedule::class.java) } ?: AlarmSchedule()
    }

    fun writeFile(name: String, schedule: AlarmSchedule) {
        val file = file(name)
        // Makes the folder on first write, so createFile works before any schedule exists.
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(schedule), Charsets.UTF_8)
    }

    /**
     * Creates an empty schedule
     */
    fun createFile(name: String) {
        // create never overwrites an existing schedule.
        if (isFileExist(name)) {
            throw FileAlreadyExistsException(file(name))
        }
        writeFile(name, AlarmSchedule())
    }

    fun renameFile(oldName: String, newName: String) {
        val target = file(newName)
        // exists() also catches a folder of that name, not only a schedule.
        if (target.exists()) {
            throw FileAlreadyExistsException(target)
        }
        file(oldName).renameTo(target)
    }

    fun removeFile(name: String) {
        // A missing file raises nothing here. delete just returns false.
        file(name).delete()
    }
}
