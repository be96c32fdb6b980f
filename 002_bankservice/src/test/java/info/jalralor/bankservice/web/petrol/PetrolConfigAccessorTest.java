/*
 * Round-trips a gas-station XML file through PetrolConfigAccessor: copies the classpath resource
 * petrol/station.xml into the accessor's folder under the project directory, reads it, changes the
 * first price, adds a fuel, writes a copy and reads that back. describe() lists the fuels as
 * name=price pairs in list order, so the checks cover order, the added fuel and the changed price.
 */
package info.jalralor.bankservice.web.petrol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.jalralor.bankservice.config.CommonConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class PetrolConfigAccessorTest {

    @Test
    void readsAndWritesAGasStationFile() throws Exception {
        PetrolConfigAccessor accessor = new PetrolConfigAccessor();
        // The folder is joined to the project directory as a plain string, so it must carry its
        // own leading separator.
        Path dir = Paths.get(CommonConfig.getProjectDirectory() + accessor.getConfigFileDirectory());
        Files.createDirectories(dir);
        // REPLACE_EXISTING lets a rerun overwrite the copy left by an earlier run.
        Files.copy(Paths.get(PetrolConfigAccessorTest.class.getResource("/petrol/station.xml").toURI()),
                dir.resolve("station.xml"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        GasStationConfig station = accessor.read("station.xml");
        assertEquals("92=52.3 дт=64.05", describe(station));
        station.getFuels().get(0).setPrice(53.1);
        station.getFuels().add(new Petrol("95", 57.0));
        accessor.write("copy.xml", station);
        assertEquals("92=53.1 дт=64.05 95=57.0", describe(accessor.read("copy.xml")));
    }

    private static String describe(GasStationConfig station) {
        StringBuilder text = new StringBuilder();
        for (Petrol petrol : station.getFuels()) {
            // A space goes only between pairs: fuels 92 at 52.3 and дт at 64.05 give "92=52.3
            // дт=64.05".
            text.append(text.length() == 0 ? "" : " ").append(petrol.getName()).append('=').append(petrol.getPrice());
        }
        return text.toString();
    }
}
