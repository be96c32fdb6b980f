/*
 * Drives a currency-rate board over UDPClient by reading its settings, changing them and writing
 * them back to NVRAM. Each operation first fetches fresh settings through getDeviceConfiguration,
 * and a null reply or OperationFailed goes to errorHandler instead of being thrown. Exchange rates
 * are packed into the board's user data and written with the user remote-control password, while a
 * name change uses the admin password. Petrol prices, text strings and alarms are not sent to this
 * board. Results reach receiveHandler as a Packet that carries only the board's MAC address.
 */
package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.controller.DeviceName;
import info.jalralor.controller.DeviceSettings;
import info.jalralor.mega.net.DeviceType;
import info.jalralor.controller.Exceptions;
import info.jalralor.controller.UDPClient;
import info.jalralor.controller.UserData;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.Packet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelU430 implements Panel {

  private final Logger logger = LoggerFactory.getLogger(PanelU430.class);

  private Device device;

  public PanelU430(Device device) {
    this.device = device;
  }

  @Override
  public boolean canSetExchangeRates() {
    return true;
  }

  @Override
  public boolean canSetPetrols() {
    return false;
  }

  @Override
  public void updateExchangeRates(List<CurrencyRate> rates, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
    try {
      DeviceSettings deviceSettings = getDeviceConfiguration(device);
      
      if (deviceSettings == null) {
        errorHandler.handle(null, "Unable to get device settings");
        return;
      }

      UserData inputData = prepareDataForDevice(rates);

      // Settings are replaced only when the data differs, but the write below happens either way.
      if (!deviceSettings.getUserData().equals(inputData)) {
        deviceSettings.setUserData(inputData);
      }

      // Writes with the user remote-control password; receiveHandler is called only if this write
      // does not throw OperationFailed.
      UDPClient.getClient().updateNVRAMData(deviceSettings, getUserIRPassword(), false);
      receiveHandler.handle(formulatePacket(deviceSettings));
    } catch (Exceptions.OperationFailed ex) {
      errorHandler.handle(null, ex.getMessage());
    }
  }

  @Override
  public void updatePetrolPrices(List<Petrol> petrols, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {

  }

  /**
   * Packs up to 32 rates into a fixed 64-slot array as purchase/sell pairs: for three rates, slots
   * 0 to 5 become p0, s0, p1, s1, p2, s2 and slots 6 to 63 stay zero; rates after the 32nd are
   * dropped.
   */
  private UserData prepareDataForDevice(List<CurrencyRate> allRates) {
    int[] data = new int[64];
    List<CurrencyRate> rates = allRates;
    if (rates.size() > 32)
      rates = allRates.subList(0, 32);
    for (int i = 0; i < rates.size(); i++) {
      CurrencyRate rate = rates.get(i);
      data[2 * i] = rate.getPurchaseRate();
      data[2 * i + 1] = rate.getSellRate();
    }
    return new UserData(data);
  }

  @Override
  public void checkDeviceState(Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
    try {
      DeviceSettings deviceSettings = getDeviceConfiguration(device);
      if (deviceSettings == null) {
        errorHandler.handle(null, "Unable to get device settings");
        return;
      }
      receiveHandler.handle(formulatePacket(deviceSettings));
    } catch (Exceptions.OperationFailed ex) {
      errorHandler.handle(null, ex.getMessage());
    }
  }

  @Override
  public void synchronizeDateTime(Client.OnError errorHandler) {
    try {
      // The returned settings are discarded; only a failure is reported.
      getDeviceConfiguration(device);
    } catch (Exceptions.OperationFailed operationFailed) {
      errorHandler.handle(null, "Can't synchronize device settings. " + operationFailed.getMessage());
    }
  }

  @Override
  public void configure(Client.OnError errorHandler) {
    try {
      DeviceSettings deviceSettings = getDeviceConfiguration(device);
      if (deviceSettings == null)
        throw new Exceptions.OperationFailed("Can't receive device settings");

      // Nothing is written when the board already holds the device's name, or when that name fails
      // hasValidName; both cases return silently.
      if (deviceSettings.getName().toString().equals(device.getName()))
        return;

      if (!hasValidName())
        return;

      deviceSettings.setName(new DeviceName(device.getName()));
      UDPClient.getClient().updateNVRAMData(deviceSettings, getAdminIRPassword(), false);
    } catch (Exceptions.OperationFailed operationFailed) {
      // Unlike the other operations here, a null errorHandler is tolerated.
      if (errorHandler != null) {
        errorHandler.handle(null, "Can't set device name. " + operationFailed.getMessage());
      }
    }
  }

  @Override
  public void setString(String string, DataStringProfile dataStringProfile, Client.OnError errorHandler) {
    // Do nothing
  }

  @Override
  public boolean hasValidName() {
    // Valid means non-null, at most 30 characters, a Latin letter first and then only Latin
    // letters, digits or whitespace: "Hall 2" passes, "2nd hall" fails.
    return device.getName() != null
            && device.getName().length() <= MAX_NAME_LENGTH
            && device.getName().matches("[a-zA-Z][a-zA-Z\\d\\s]*");
  }

  @Override
  public void triggerAlarmSignal() {
    logger.warn("Attempting to trigger alarm on the U430 panel {}", device);
  }

  @Override
  public boolean canPlayAlarm() {
    return false;
  }

  @Override
  public DeviceId getDeviceId() {
    return null;
  }

  /**
   * Queries the device as a currency-rate board by its IP and MAC; it is static so
   * PanelTypeDetector can call it to probe the type before any U430 panel exists.
   */
  public static DeviceSettings getDeviceConfiguration(Device device) throws Exceptions.OperationFailed {
    return UDPClient.getClient().synchronizeDeviceSettings(DeviceType.CURRENCY_RATE_BOARD,
            device.getIpAddress(),
            device.getMacAddress(),
            false);
  }

  private int getAdminIRPassword() {
    return convertIntToHex(device.getRemoteControlAdminPassword());
  }

  private int getUserIRPassword() {
    return convertIntToHex(device.getRemoteControlUserPassword());
  }

  /**
   * Reads the decimal digits of the stored password as hexadecimal, so a password of 1234 becomes
   * 0x1234, which is 4660.
   */
  private int convertIntToHex(int password) {
    return Integer.parseInt("" + password, 16);
  }

  private Packet formulatePacket(DeviceSettings settings) {
    Packet packet = new Packet();
    packet.setMacAddress(settings.getMACAddress());
    return packet;
  }
}
