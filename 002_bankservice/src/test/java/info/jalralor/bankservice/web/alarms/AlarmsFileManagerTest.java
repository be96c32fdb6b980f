/*
 * Drives one AlarmsFileManager on conf/schedules-test/ through create, list, write, read, rename
 * and remove, giving names with and without .json on alternate calls to show both forms reach one
 * file. Listing reports the .json form, and creating or renaming onto a file that exists throws
 * kotlin's FileAlreadyExistsException. The steps build on each other and end with the folder
 * empty.
 */
package info.jalralor.bankservice.web.alarms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kotlin.io.FileAlreadyExistsException;

import org.junit.jupiter.api.Test;

/**
 * The schedule controller names a file "x" on one path and "x.json" on another: both are one file.
 */
class AlarmsFileManagerTest {

    @Test
    void namesWithAndWithoutJsonAreOneFile() {
        AlarmsFileManager files = new AlarmsFileManager("conf/schedules-test/");
        files.createFile("day");
        assertEquals(List.of("day.json"), files.listFileNames());
        assertEquals("conf/schedules-test/day.json", files.getLocalPathToFile("day"));
        assertThrows(FileAlreadyExistsException.class, () -> files.createFile("day.json"));

        AlarmSchedule schedule = files.readFile("day.json");
        schedule.add(new Alarm("Обед", "0 0 13 ? * MON-FRI"));
        files.writeFile("day.json", schedule);
        assertEquals("0 0 13 ? * MON-FRI", files.readFile("day").get(0).getValue());

        files.createFile("night");
        // Renaming onto night.json is refused while night exists; once night is removed, the same
        // rename goes through.
        assertThrows(FileAlreadyExistsException.class, () -> files.renameFile("day", "night.json"));
        files.removeFile("night.json");
        files.renameFile("day.json", "night");
        assertEquals(List.of("night.json"), files.listFileNames());
        files.removeFile("night");
        assertTrue(files.listFileNames().isEmpty());
    }
}
