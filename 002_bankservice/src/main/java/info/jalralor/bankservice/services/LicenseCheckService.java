/*
 * Quartz job that checks time-limited device licenses against a time fetched from an NTP server
 * instead of the local clock. If that time cannot be fetched, or any license has already expired,
 * it calls ServiceHelper.logAndDie with code 150. Otherwise, devices within one week of expiry are
 * listed in a warning mail sent through MailService.
 */
package info.jalralor.bankservice.services;

import info.jalralor.bankservice.ServiceHelper;
import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.Device;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class LicenseCheckService implements Job{


    private static final String CONFIG_KEY = "configuration";


    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        CommonConfig config = (CommonConfig) context.getMergedJobDataMap().get(CONFIG_KEY);
        long currentTimeStamp;
        try {
            currentTimeStamp = ServerTimeRetriever.getServerTime();
        } catch (IOException e) {
            ServiceHelper.logAndDie("Unable to get the server time to check licenses", 150);
            // This keeps currentTimeStamp definitely assigned for the code below, and it ends the
            // run if logAndDie returns.
            return;
        }
        List<Device> devices = config.getDevicesWithLimitedTimeLicense();
        List<Device> devicesWithExpiringLicense;
        devicesWithExpiringLicense = devices.stream()
                .filter(device -> device.isLicenseExpired(currentTimeStamp))
                .collect(Collectors.toList());

        if (devicesWithExpiringLicense.size() != 0) {
            ServiceHelper.logAndDie("License expired for devices:\n" + devicesToListString(devicesWithExpiringLicense), 150);
        }

        // The second pass runs over the same limited-license list, reusing the variable to collect
        // the devices for the one-week warning.
        devicesWithExpiringLicense = devices.stream()
                .filter(device -> device.isOneWeekUntilLicenseExpirationRemaining(currentTimeStamp))
                .collect(Collectors.toList());

        if (devicesWithExpiringLicense.size() != 0) {
            MailService.send(
                    "Истекает срок действия лицензии",
                    "Истекает срок действия лицензии для устройств:\n" + devicesToListString(devicesWithExpiringLicense),
                    config);
        }
    }


    /**
     * Puts each device's string form on its own line; for example, two devices A and B give
     * "A\nB\n".
     */
    private String devicesToListString(List<Device> devices) {
        String deviceList = "";
        for(Device device : devices) {
            deviceList += device + "\n";
        }
        return deviceList;
    }
}
