/*
 * Acts as a Panel for a device whose firmware type is not yet known. Every data and configuration
 * call ignores its arguments and instead probes the device to set its FirmwareType. A probe first
 * asks for U430 settings. Only when that yields nothing does it search the network for a
 * MEGA_BOARD and, on a reply, mark the device U653. No rates, prices or text reach the device
 * through this class.
 */
package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.controller.DeviceSettings;
import info.jalralor.controller.Exceptions;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.DeviceType;
import info.jalralor.mega.net.Packet;

import java.util.List;

@Deprecated
public class PanelTypeDetector implements Panel {

  /**
   * The same Device passed to the constructor, so the type set by a probe is seen through the
   * caller's reference too.
   */
  private Device device;

  @Deprecated
  public PanelTypeDetector(Device device) {
    this.device = device;
  }

  private void detectDeviceType(Client.OnError errorHandler) {
    DeviceSettings config = null;
    // A failed U430 request is only printed and leaves config null, so both a failure and an empty
    // reply fall through to the MEGA_BOARD search.
    try {
      config = PanelU430.getDeviceConfiguration(device);
    } catch (Exceptions.OperationFailed operationFailed) {
      operationFailed.printStackTrace();
    }
    if (config != null) {
      device.setDeviceType(FirmwareType.U430);
    } else {
      // The U653 type is set only inside the reply callback, so it may be applied after this
      // method returns; search errors go to the caller's errorHandler.
      Client.getInstance().searchDevice(new DeviceId(DeviceType.MEGA_BOARD, device.getIpAddress(), device.getMacAddress(), ""),
              deviceInfoPacket -> device.setDeviceType(FirmwareType.U653),
              errorHandler);
    }
  }

  /**
   * Every capability check answers true whatever type the probe later finds.
   */
  @Override
  public boolean canSetExchangeRates() {
    return true;
  }

  @Override
  public boolean canSetPetrols() {
    return true;
  }

  /**
   * Each update, state, sync, text and configure call only triggers detection; its data and
   * receiveHandler are never used.
   */
  @Override
  public void updateExchangeRates(List<CurrencyRate> rates, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public void updatePetrolPrices(List<Petrol> petrols, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public void checkDeviceState(Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public void synchronizeDateTime(Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public void setString(String string, DataStringProfile dataStringProfile, Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public void configure(Client.OnError errorHandler) {
    detectDeviceType(errorHandler);
  }

  @Override
  public boolean hasValidName() {
    return true;
  }

  @Override
  public void triggerAlarmSignal() {

  }

  @Override
  public boolean canPlayAlarm() {
    return true;
  }

  @Override
  public DeviceId getDeviceId() {
    return null;
  }
}
