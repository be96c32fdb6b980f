/*
 * Implements Panel without any network traffic: each action writes one info log line naming the
 * device and returns. The handlers passed in are never called, and every capability and name check
 * answers true.
 */
package info.jalralor.bankservice.devices;

import info.jalralor.bankservice.providers.CurrencyRate;
import info.jalralor.bankservice.providers.Petrol;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.Packet;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubPanel implements Panel{

    public StubPanel(Device device) {
        this.device = device;
        // Marks the wrapped device valid as soon as the panel is built; nothing in this class
        // changes that flag afterwards.
        this.device.setIsValid(true);
    }

    private Device device;
    private Logger logger = LoggerFactory.getLogger(StubPanel.class);

    @Override
    public boolean canSetExchangeRates() {
        return true;
    }

    @Override
    public boolean canSetPetrols() {
        return true;
    }

    @Override
    public void updateExchangeRates(List<CurrencyRate> rates, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
        logger.info("Setting exchange rates {} on the device {}", rates, device);
    }

    @Override
    public void updatePetrolPrices(List<Petrol> petrols, Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
        logger.info("Setting petrol prices {} on the device {}", petrols, device);
    }

    @Override
    public void checkDeviceState(Client.OnReceive<Packet> receiveHandler, Client.OnError errorHandler) {
        logger.info("Checking device state {}", device);
    }

    @Override
    public void synchronizeDateTime(Client.OnError errorHandler) {
        logger.info("Synchronizing time on the device {}", device);
    }

    @Override
    public void setString(String string, DataStringProfile dataStringProfile, Client.OnError errorHandler) {
        logger.info("Setting string ({}) onto the panel {}", string, device);
    }

    @Override
    public void configure(Client.OnError errorHandler) {
        logger.info("Configuring the device {}", device);
    }

    @Override
    public boolean hasValidName() {
        return true;
    }

    @Override
    public void triggerAlarmSignal() {
        logger.info("Triggering the alarm on the device {}", device);
    }

    @Override
    public boolean canPlayAlarm() {
        return true;
    }

    @Override
    public DeviceId getDeviceId() {
        // Returns null rather than an id, so any code reading this panel's id gets null.
        return null;
    }

    @Override
    public String toString() {
        // Fixed text that does not depend on the wrapped device.
        return "StubPanel";
    }
}
