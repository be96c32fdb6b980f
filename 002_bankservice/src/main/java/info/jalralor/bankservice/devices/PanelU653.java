/*
 * Drives one networked display board through the shared Client singleton: exchange rates, fuel
 * prices and marks, device name, remote-control passwords, brightness, a text string, time sync
 * and the alarm. Most updates follow the same pattern: ask the board for its current values,
 * compare them in the response callback, and send a set request only when something differs. An
 * unchanged board therefore gets no write, and the caller's receive handler is not called. Rates
 * use numbered slots, two per currency, and fuel data uses its own numbered slots plus four
 * summary slots. Every request targets the one DeviceId built in the constructor from the Device's
 * IP and MAC addresses.
 */
package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.bankservice.web.petrol.PetrolMark;
import info.jalralor.bankservice.web.petrol.PetrolMatrixType;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.net.EEConstantsPacket;
import info.jalralor.mega.net.NetworkSettingsPacket;
import info.jalralor.mega.net.NvramConfigPacket;
import info.jalralor.mega.net.NvramSettingsPacket;
import info.jalralor.mega.net.Packet;
import info.jalralor.mega.net.PersistentNumberPacket;
import info.jalralor.mega.net.PersistentStringPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PanelU653 implements Panel {

    /**
     * Largest number of rates sent in one setRatesBlock call. Because MAX_CURRENCY_COUNT is 16, a
     * trimmed list never fills one group, so updateExchangeRates makes at most one block request.
     */
    private static final int RATES_GROUP_SIZE = 64;
    private static final int MAX_CURRENCY_COUNT = 16;
    private Device device;
    /**
     * Built once in the constructor and used as the target of every Client request from this
     * panel.
     */
    private DeviceId deviceId;

    public PanelU653(Device device) {
        this.device = device;
        this.deviceId = new DeviceId(
                DeviceType.MEGA_BOARD,
                device.getIpAddress(),
                device.getMacAddress(),
                "");
    }

    @Override
    public boolean canSetExchangeRates() {
        return true;
    }

    @Override
    public boolean canSetPetrols() {
        return true;
    }

    @Override
    public void updateExchangeRates(List<CurrencyRate> rates,
                                    Client.OnReceive<Packet> receiveHandler,
                                    Client.OnError errorHandler) {
        // Rates past the sixteenth are dropped; subList returns a view of the caller's list, not a
        // copy.
        if (rates.size() > MAX_CURRENCY_COUNT) {
            rates = rates.subList(0, MAX_CURRENCY_COUNT);
        }
        for (int baseIndex = 0; baseIndex < rates.size(); baseIndex += RATES_GROUP_SIZE) {
            // Upper bound of the current group, capped at the list size; e.g. 10 rates give
            // baseIndex 0 and maxIndex 10, so one block covers slots 0 to 19.
            int maxIndex = baseIndex + RATES_GROUP_SIZE < rates.size() ? baseIndex + RATES_GROUP_SIZE : rates.size();
            setRatesBlock(baseIndex, rates.subList(baseIndex, maxIndex), receiveHandler, errorHandler);
        }
    }

    @Override
    public void updatePetrolPrices(List<Petrol> petrols,
                                   Client.OnReceive<Packet> receiveHandler,
                                   Client.OnError errorHandler) {
        // Fuel updates from outside always use the name-to-mark map of version 0.
        sendPetrolPrices(petrols, (short)0x00, receiveHandler, errorHandler);
    }

    private void sendPetrolPrices(List<Petrol> petrols,
                                  short version,
                                  final Client.OnReceive<Packet> receiveHandler,
                                  final Client.OnError errorHandler) {
        // Maps each petrol name to the numeric mark value written to the board; get returns null
        // for a name absent from the map.
        Map<String, Integer> petrolIndexes = PetrolMark.Companion.createPetrolMapForVersion(version);

        short startIndex = device.isShowTime() ? (short) (0x01) : (short) (0x00); // the first slot is skipped when the time is shown
        short matrixIndex = startIndex;
        ArrayList<Short> indexes = new ArrayList<>();
        ArrayList<Integer> data = new ArrayList<>();
        // Each petrol takes two slots, its price at matrixIndex and its mark at matrixIndex +
        // 0x08; e.g. with the time shown and two petrols, prices go to slots 1 and 2 and marks to
        // slots 9 and 10.
        for (Petrol petrol : petrols) {
            indexes.add(matrixIndex);
            indexes.add((short) (0x08 + matrixIndex)); // petrol mark index
            data.add(petrol.getPrice());
            data.add(petrolIndexes.get(petrol.getName()));
            matrixIndex++;
        }
        // Four summary slots follow: 0x10 gets the count plus the start (3 in the example above),
        // 0x11 the start slot, 0x12 the device's matrix count, and 0x13 gets 1 for the NEW matrix
        // type and 0 otherwise.
        indexes.add((short) (0x10));
        indexes.add((short) (0x11));
        indexes.add((short) (0x12));
        indexes.add((short) (0x13));
        data.add(petrols.size() + startIndex);
        data.add((int) startIndex);
        data.add(device.getPetrolMatrixCount());
        data.add(device.getPetrolMatrixType() == PetrolMatrixType.NEW ? 1 : 0);
        updatePetrolInfo(indexes, data, receiveHandler, errorHandler);
    }

    /**
     * Unboxes the list into the primitive array the Client request methods take.
     */
    private short[] shortListToArray(List<Short> indexes) {
        short[] shortIndexes = new short[indexes.size()];
        for (int i = 0; i < shortIndexes.length; ++i) {
            shortIndexes[i] = indexes.get(i);
        }
        return shortIndexes;
    }

    private void updatePetrolInfo(final List<Short> indexes,
                                  final List<Integer> values,
                                  final Client.OnReceive<Packet> receiveHandler,
                                  final Client.OnError errorHandler) {
        // Reads every requested slot first, then writes back only the slots whose value differs,
        // in one set request. If none differ, nothing is sent and receiveHandler is not called.
        Client.getInstance()
                .getPersistentNumber(deviceId, shortListToArray(indexes), response -> {
                    PersistentNumberPacket result = (PersistentNumberPacket) response;
                    int[] currentValues = result.getValues();
                    List<Short> modifiedIndexes = new LinkedList<>();
                    List<Integer> modifiedValues = new LinkedList<>();
                    for (int i = 0; i < indexes.size(); ++i) {
                        // Slots 0x10–0x13 (count, start, matrix count and matrix type) are
                        // compared and written like the prices and marks.
                        // currentValues is indexed by slot number, not by position in the
                        // request. This assumes the device returns values covering slot 0
                        // upward, up to the highest requested slot.
                        if (currentValues[indexes.get(i)] != values.get(i)) {
                            modifiedIndexes.add(indexes.get(i));
                            modifiedValues.add(values.get(i));
                        }
                    }
                    if (modifiedIndexes.size() == 0 || modifiedValues.size() == 0)  return;
                    Client.getInstance().setPersistentNumber(
                            deviceId,
                            shortListToArray(modifiedIndexes),
                            modifiedValues.stream().mapToInt(i -> i).toArray(),
                            receiveHandler::handle,
                            errorHandler
                    );
                }, errorHandler);
    }

    private void setRatesBlock(int firstRateIdx,
                               List<CurrencyRate> rates,
                               final Client.OnReceive<Packet> receiveHandler,
                               final Client.OnError errorHandler) {
        // Rate n occupies slots 2n (purchase) and 2n+1 (sell), so the rate index is doubled to get
        // the first slot.
        firstRateIdx = firstRateIdx * 2;

        final short[] idxs = new short[rates.size() * 2];
        final int[] values = new int[rates.size() * 2];

        // Example: two rates starting at rate 0 give idxs {0, 1, 2, 3} and values {purchase0,
        // sell0, purchase1, sell1}.
        for (int i = 0; i < rates.size(); i++) {
            idxs[2 * i] = (short) (firstRateIdx++);
            idxs[2 * i + 1] = (short) (firstRateIdx++);

            values[2 * i] = rates.get(i).getPurchaseRate();
            values[2 * i + 1] = rates.get(i).getSellRate();
        }

        Client.getInstance()
                .getPersistentNumber(deviceId, idxs, response -> {
                    PersistentNumberPacket result = (PersistentNumberPacket) response;
                    // Unlike the fuel path, one differing slot makes the whole block be rewritten,
                    // unchanged slots included. With no difference nothing is sent and
                    // receiveHandler is not called.
                    if (isUpdateNeedFor(values, result)) {
                        Client.getInstance().setPersistentNumber(deviceId, idxs, values,
                                receiveHandler::handle,
                                errorHandler);
                    }
                }, errorHandler);
    }

    /**
     * Compares position by position and returns at the first mismatch; the response must hold at
     * least as many values as were requested.
     */
    private boolean isUpdateNeedFor(final int[] values,
                                    PersistentNumberPacket result) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != result.getValues()[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkDeviceState(final Client.OnReceive<Packet> receiveHandler,
                                 final Client.OnError errorHandler) {
        // Passes the search response straight to the caller's handler.
        Client.getInstance()
                .searchDevice(deviceId, response -> receiveHandler.handle(response), errorHandler);
    }

    @Override
    public void synchronizeDateTime(Client.OnError errorHandler) {
        // No receive handler is passed, so the caller hears back only through errorHandler.
        Client.getInstance().synchronizeDateTime(deviceId, null, errorHandler);
    }

    @Override
    public void configure(Client.OnError errorHandler) {
        // When the device is set up for petrols, the name and remote-control passwords are left as
        // they are, but brightness is still handled. Each call starts its own read-then-write
        // exchange, and configure does not link them.
        if (!device.shouldSetupPetrols()) {
            updateDeviceName(errorHandler);
            updateIRPassword(errorHandler);
        }
        updateBrightness(errorHandler);
    }

    private void updateDeviceName(Client.OnError errorHandler) {
        final Client client = Client.getInstance();
        client.getNetworkSettings(deviceId,
                response -> {
                    NetworkSettingsPacket networkSettings = (NetworkSettingsPacket) response;
                    if (device.getName().equals(networkSettings.getName())) return;
                    // Writes back the address, netmask and gateway just read, so only the name
                    // changes.
                    client.setNetworkSettings(deviceId,
                            networkSettings.getIpAddress(),
                            networkSettings.getNetmask(),
                            networkSettings.getGateway(),
                            device.getName(),
                            null,
                            errorHandler);
                },
                errorHandler);
    }

    private void updateIRPassword(Client.OnError errorHandler) {
        final Client client = Client.getInstance();
        // A negative password means none is configured; with both negative the board is not even
        // queried.
        if (device.getRemoteControlUserPassword() < 0 &&
                device.getRemoteControlAdminPassword() < 0) {
            return;
        }
        client.getEEConstants(deviceId,
                response -> {
                    EEConstantsPacket constants = (EEConstantsPacket) response;
                    if (device.getRemoteControlUserPassword() == constants.getUserPassword() &&
                            device.getRemoteControlAdminPassword() == constants.getAdminPassword()) {
                        return;
                    }
                    // Only configured passwords replace the values read. For example, user 1234
                    // with admin -1 changes the user password and writes the board's admin
                    // password back unchanged.
                    if (device.getRemoteControlUserPassword() >= 0) {
                        constants.setUserPassword(device.getRemoteControlUserPassword());
                    }
                    if (device.getRemoteControlAdminPassword() >= 0) {
                        constants.setAdminPassword(device.getRemoteControlAdminPassword());
                    }
                    Client.getInstance().setEEConstants(deviceId,
                            constants,
                            null,
                            errorHandler);
                },
                errorHandler);
    }

    @Override
    public void setString(final String string, DataStringProfile dataStringProfile, final Client.OnError errorHandler) {
        final Client client = Client.getInstance();
        // String slot 0 is read first. It is rewritten, with the given profile value cast to a
        // byte, only when its text differs.
        client.getPersistentString(deviceId,
                (byte) 0,
                response -> {
                    PersistentStringPacket nvramString = (PersistentStringPacket) response;
                    if (string.equals(nvramString.getString()))  return;
                    client.setPersistentString(deviceId,
                            (byte) 0,
                            (byte) dataStringProfile.getProfileValue(),
                            string,
                            null,
                            errorHandler);
                },
                errorHandler);
    }

    @Override
    public boolean hasValidName() {
        // Needs a non-null name of at most MAX_NAME_LENGTH characters that starts with a Latin or
        // Cyrillic letter and continues with letters, digits or whitespace; e.g. "Desk 2" passes
        // and "2 Desk" fails.
        return device.getName() != null && device.getName().length() <= MAX_NAME_LENGTH && device.getName().matches("[a-zA-Zа-яА-ЯёЁ][a-zA-Zа-яА-ЯёЁ\\d\\s]*");
    }

    @Override
    public void triggerAlarmSignal() {
        Client.getInstance().triggerSiren(deviceId, 7);
    }

    @Override
    public boolean canPlayAlarm() {
        return true;
    }

    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }

    private void updateBrightness(Client.OnError errorHandler) {
        // The automatic-brightness flag, unlike the brightness value, is skipped for devices set
        // up for petrols.
        setBrightnessValueSetting(errorHandler);
        if (!device.shouldSetupPetrols()) {
            setAutoBrightnessSetting(errorHandler);
        }
    }

    private void setBrightnessValueSetting(Client.OnError errorHandler) {
        int brightness = device.getBrightness();
        // A negative brightness means none is configured, so nothing is read or written.
        if (brightness < 0) return;
        final Client client = Client.getInstance();
        client.getNvramSettings(deviceId,
                response -> {
                    NvramSettingsPacket settings = (NvramSettingsPacket) response;
                    if (brightness == settings.getBrightness()) return;
                    Client.getInstance().setNvramSettings(deviceId,
                            brightness,
                            null,
                            errorHandler);
                }, errorHandler);
    }

    private void setAutoBrightnessSetting(Client.OnError errorHandler) {
        // A null flag means unset. Otherwise the board's 0/1 value is compared with the flag.
        if (device.getAutoBrightness() == null) return;
        final Client client = Client.getInstance();
        client.getNvramConfig(deviceId,
                response -> {
                    NvramConfigPacket p = (NvramConfigPacket) response;
                    if ((device.getAutoBrightness() ? 1 : 0) == p.getAutoBrightness()) return;
                    // Safe, min, max and watchdog period are written back as read, so only the
                    // automatic-brightness flag changes.
                    client.setNvramConfig(deviceId,
                            p.getSafe(),
                            p.getMin(),
                            p.getMax(),
                            p.getWatchdogPeriod(),
                            device.getAutoBrightness(),
                            null,
                            errorHandler
                    );
                }, errorHandler);
    }
}
