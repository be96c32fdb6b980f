package info.jalralor.bankservice.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import info.jalralor.bankservice.ServiceHelper;
import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.FirmwareType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The panel type stays in config.json: the web service reads and writes it, the headless start
 * reads what the web service wrote.
 */
class FirmwareTypeConfigTest {

    private static List<FirmwareType> types(CommonConfig config) {
        return config.getDevices().stream().map(Device::getDeviceType).collect(Collectors.toList());
    }

    @Test
    void firmwareTypeThroughConfigJson() throws Exception {
        Path file = Paths.get(CommonConfig.getProjectDirectory() + ConfigManager.Companion.getCONFIG_PATH());
        Files.createDirectories(file.getParent());
        Files.copy(Paths.get(FirmwareTypeConfigTest.class.getResource("/config/config.json").toURI()), file,
                StandardCopyOption.REPLACE_EXISTING);

        ConfigManager manager = new ConfigManager();
        CommonConfig config = manager.readConfiguration();
        // an unknown name reads as UNDEFINED, so the panel type is detected again
        assertEquals(List.of(FirmwareType.U430, FirmwareType.UNDEFINED), types(config));

        manager.writeConfiguration(config);
        assertEquals(List.of(FirmwareType.U430, FirmwareType.UNDEFINED), types(ServiceHelper.loadJsonConfigFile(file.toString(), CommonConfig.class)));
        assertEquals(List.of(FirmwareType.U430, FirmwareType.UNDEFINED), types(manager.readConfiguration()));
    }
}
