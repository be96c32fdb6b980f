/*
 * Quartz job that first synchronizes device clocks when the configured period has passed since the
 * last sync, then polls every device under the groups configured for string data. Polling a
 * monitored device checks its state and applies its configuration. If the device has string data,
 * that string is treated as the location of a JSON document. The document's "data" lines, "mode",
 * optional "weather" source and rstr[i] transient strings are read, weather placeholders are
 * filled in, and the results are sent to the panel. If anything in that step throws, the raw
 * string is sent to the panel as plain text instead.
 */
package info.jalralor.bankservice.services;

import info.jalralor.bankservice.config.CommonConfig;
import info.jalralor.bankservice.devices.DataStringProfile;
import info.jalralor.bankservice.devices.Device;
import info.jalralor.bankservice.devices.Group;
import info.jalralor.bankservice.devices.Panel;
import info.jalralor.bankservice.providers.JsonDataProvider;
import info.jalralor.bankservice.web.services.MeteoinfoWeatherExtractor;
import info.jalralor.mega.net.Client;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PollingService implements Job {

    private static final String CONFIG_KEY = "configuration";
    /**
     * Static, since the scheduler creates a new job instance for every run.
     */
    private static Date lastDatetimeSyncTimestamp;
    private Logger logger = LoggerFactory.getLogger(PollingService.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        CommonConfig config = (CommonConfig) context.getMergedJobDataMap().get(CONFIG_KEY);

        // The first run always synchronizes, since the timestamp starts out null.
        if (isDatetimeSynchronizationRequired(config)) {
            synchronizeDatetime(config.getDevicesWithAutoSyncTimeOrMonitorState());
        }
        pollDevices(config.getGroupsByStringData());
    }


    private boolean isDatetimeSynchronizationRequired(CommonConfig config) {
        if (lastDatetimeSyncTimestamp == null) return true;
        // The elapsed time is in milliseconds, so the configured period is compared as
        // milliseconds. For example, a period of 3600000 with the last sync 61 minutes ago
        // (3660000) returns true.
        return (new Date().getTime() - lastDatetimeSyncTimestamp.getTime()) >= config.getDateTimeSynchronizationPeriod();
    }


    private void pollDevices(List<Group> baseGroups) {
        for(Group baseGroup : baseGroups) {
            for(Group group : baseGroup.getSubgroups()) {
                for(Device device : group.getDevices()) {
                    // Only devices with keyOk set are polled. A device whose profile is
                    // FROM_PARENT takes the base group's profile, and a device with empty string
                    // data takes the base group's common string data.
                    if (device.keyOk)
                        pollDevice(
                                device,
                                device.getSpeedOfDataString() == DataStringProfile.FROM_PARENT
                                ? baseGroup.getSpeedOfDataString() : device.getSpeedOfDataString(),
                                device.getStringData().isEmpty() ? baseGroup.getCommonStringData() : device.getStringData());
                }
            }
        }
    }


    private void pollDevice(Device device, DataStringProfile dataStringProfile, String stringData) {
        logger.info("Making a poll of {}", device);
        try {
            // Devices not in monitor state are skipped entirely, string data included.
            if (device.isMonitorState()) {
                logger.info("Checking device state {}", device);
                Panel panel = device.getPanel();
                panel.checkDeviceState(device::handleSuccess, device::handleError);
                logger.debug("Configuring {}", device);
                panel.configure((errorCode, message) -> logger.warn(message));
                if (stringData != null) {
                    boolean badURL = false;
                    String url = stringData;
                    // A string that names an existing local file is turned into a file URI before
                    // loading. Any other string, such as a web URL, is used as given.
                    File testFile = new File(url);
                    if (testFile.exists()) {
                        url = testFile.toURI().toString();
                    }
                    try {
                        // Each read below goes through a new provider instance. Any exception
                        // anywhere in this block sets badURL and triggers the plain-string
                        // fallback.
                        JSONArray dataArray = new JsonDataProvider().getDataArray(url, "data");
                        StringDataTemp strData = new StringDataTemp();
                        List<String> datas = new ArrayList<>();
                        for (int i = 0; i < dataArray.length(); i++) {
                            datas.add(dataArray.getString(i));
                        }

                        int mode = new JsonDataProvider().getInt(url, "mode");


                        String weatherEngineURL = new JsonDataProvider().getString(url, "weather");

                        String pressure = "--", temperature = "--", humidity = "--", wind_direction = "--", wind_speed = "--", cloudiness = "--", visibility = "--";
                        // Without a weather URL every value stays "--". If the weather fetch
                        // throws, the values assigned before the failure are kept and the rest
                        // stay "--".
                        if (weatherEngineURL != null) {
                            try {
                                MeteoinfoWeatherExtractor mwe = new MeteoinfoWeatherExtractor();
                                mwe.extractWeatherInfoFromMeteoinfoSource(weatherEngineURL);
                                pressure = mwe.getAtmospherePressure();
                                temperature = mwe.getTemperature();
                                humidity = mwe.getRelativeHumidity();
                                wind_direction = mwe.getWindDirection();
                                wind_speed = mwe.getWindSpeed();
                                cloudiness = mwe.getCloudiness();
                                visibility = mwe.getHorizontalVisibility();
                            } catch (Exception ignored) {
                            }
                        }


                        List<String> datastr = new ArrayList<>();
                        for (String data : datas) {
                            // #temperature_int is replaced before #temperature, because
                            // #temperature would otherwise match the start of #temperature_int and
                            // leave "_int" behind. The integer part is the text before the first
                            // dot, so "-3.7" gives "-3".
                            datastr.add(data
                                    .replace("#pressure", pressure)
                                    .replace("#temperature_int", temperature.split("\\.")[0])
                                    .replace("#temperature", temperature)
                                    .replace("#humidity", humidity)
                                    .replace("#wind_direction", wind_direction)
                                    .replace("#wind_speed", wind_speed)
                                    .replace("#cloudiness", cloudiness)
                                    .replace("#visibility", visibility));
                        }
                        strData.setData(datastr);
                        strData.setMode(mode);
                        // The filled lines and the mode go to the device through StringDataTemp
                        // with the chosen profile, and errors are only logged.
                        strData.setString(device.getPanel().getDeviceId(), dataStringProfile, (errorCode, message) -> logger.warn(message));

                        // Transient strings rstr[0..255] are sent to the device in batches of up to 8
                        ArrayList<Byte> index = new ArrayList<>();
                        ArrayList<String> text = new ArrayList<>();
                        // Every index from 0 to 255 is probed, and a missing or failing entry is
                        // skipped. For example, finding rstr[0], rstr[3] and rstr[9] sends them
                        // with indexes 0, 3 and 9.
                        for (int i = 0; i < 256; i++) {
                            try {
                                String transientString = new JsonDataProvider().getString(url, "rstr[" + i + "]");
                                if (transientString != null) {
                                    transientString = transientString.replace("#pressure", pressure)
                                            .replace("#temperature_int", temperature.split("\\.")[0])
                                            .replace("#temperature", temperature)
                                            .replace("#humidity", humidity)
                                            .replace("#wind_direction", wind_direction)
                                            .replace("#wind_speed", wind_speed)
                                            .replace("#cloudiness", cloudiness)
                                            .replace("#visibility", visibility);
                                    // Indexes from 128 up fit the byte only as negative values
                                    // that keep the same low eight bits.
                                    index.add((byte) i);
                                    text.add(transientString);
                                }
                            } catch (Exception ignored) {
                            }
                            // sendText sends a full batch of 8 and clears both lists, so this
                            // check fires again after the next 8 entries.
                            if (index.size() == 8) sendText(device, index, text);
                        }
                        // Sends what is left; for example, 11 found strings go out as a batch of 8
                        // and then a batch of 3.
                        if (index.size() != 0) sendText(device, index, text);
                    } catch (Exception ignored) {
                        badURL = true;
                    }
                    // The fallback also runs when the failure comes after some batches have
                    // already been sent.
                    if (badURL)
                        panel.setString(stringData, dataStringProfile, (errorCode, message) -> logger.warn(message));
                }
            }
        } catch (NullPointerException npe) {
            // A null met anywhere in the poll is passed to the device's own handler, so polling
            // moves on to the next device.
            device.handleNullPointerExceptionWithDevice(npe);
        }
    }

    /**
     * Copies a batch into arrays for the client call and clears both lists; every profile is 0.
     */
    private void sendText(Device device, ArrayList<Byte> index, ArrayList<String> text) {
        byte[] indexes = new byte[index.size()];
        byte[] profiles = new byte[index.size()];
        String[] strings = new String[index.size()];
        for (int i = 0; i < index.size(); i++) {
            indexes[i] = index.get(i);
            profiles[i] = 0;
            strings[i] = text.get(i);
        }
        // Clearing here is fine, because the contents were already copied into the arrays that the
        // client call uses.
        index.clear();
        text.clear();
        Client.getInstance().setTransientString(device.getPanel().getDeviceId(), indexes, profiles, strings, null, null);
    }

    private void synchronizeDatetime(List<Device> devices) {
        performDatetimeSynchronization(devices);
        // The timestamp is updated once the loop returns, even if some devices reported errors, so
        // those devices wait for the next period.
        lastDatetimeSyncTimestamp = new Date();
    }


    private void performDatetimeSynchronization(List<Device> devices) {
        logger.info("Synchronizing date time on the devices {}", devices);
        for(Device device : devices) {
            try {
                Panel panel = device.getPanel();
                // Devices in the list that do not have auto sync time set are skipped.
                if (device.isAutoSyncTime()) {
                    logger.info("Synchronizing datetime on {}", device);
                    // A failed synchronization is only logged as a warning.
                    panel.synchronizeDateTime(
                            (e, m) -> logger.warn("Cannot synchronize datetime on {} with error: {}", device, e));
                }
            } catch (NullPointerException npe) {
                device.handleNullPointerExceptionWithDevice(npe);
            }
        }
    }
}
