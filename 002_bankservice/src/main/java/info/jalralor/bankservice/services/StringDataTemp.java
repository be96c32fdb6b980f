/*
 * Holds a device mode and up to two strings, and pushes them to a device through the shared Client
 * instance only where the device's current values differ. setString reads the mode and
 * persistent-string slots 0 and 1, and each read's callback decides whether to write. Calls are
 * asynchronous, so the comparisons and writes happen in the callbacks, not before setString
 * returns.
 */
package info.jalralor.bankservice.services;

import info.jalralor.bankservice.devices.DataStringProfile;
import info.jalralor.mega.net.Client;
import info.jalralor.mega.net.DeviceId;
import info.jalralor.mega.net.ModePacket;
import info.jalralor.mega.net.PersistentStringPacket;

import java.util.ArrayList;
import java.util.List;

class StringDataTemp {
    private int mode = 0;
    private List<String> data = new ArrayList<>();

    public int getMode() {
        return mode;
    }

    public List<String> getData() {
        return data;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    /**
     * A null deviceId sends nothing; strings past index 1 are ignored.
     */
    void setString(DeviceId deviceId, DataStringProfile dataStringProfile, Client.OnError errorHandler) {
        // Only modes 0 and 1 are sent; for example, 5 or -1 becomes 0 and stays stored as 0.
        if (mode < 0 | mode > 1) mode = 0;
        if (deviceId != null)
            {final Client client = Client.getInstance();
            client.getMode(deviceId, packet -> {
                ModePacket m = ((ModePacket) packet);
                // Writes only when the device reports a different mode, so an unchanged device
                // gets no setMode call.
                if (m.getOldMode() != mode) client.setMode(deviceId, mode, null, errorHandler);
            }, errorHandler);

            // Slot 0 is checked only when at least one string exists, so an empty list touches no
            // strings.
            if (data.size() >= 1)
                client.getPersistentString(deviceId, (byte) 0, packet -> {
                    PersistentStringPacket stringSettings = ((PersistentStringPacket) packet);
                    // Rewrites the slot if either the text or the profile differs. The profile is
                    // compared after a byte cast, so only its low 8 bits count.
                    if (!data.get(0).equals(stringSettings.getString())
                            || stringSettings.getProfile() != (byte)dataStringProfile.getProfileValue())
                        client.setPersistentString(deviceId, (byte) 0, (byte)dataStringProfile.getProfileValue(), data.get(0), null, errorHandler);
                }, errorHandler);

            // Slot 1 follows the same rule as slot 0 and needs a second string.
            if (data.size() >= 2)
                client.getPersistentString(deviceId, (byte) 1, packet -> {
                    PersistentStringPacket stringSettings = ((PersistentStringPacket) packet);
                    if (!data.get(1).equals(stringSettings.getString())
                            || stringSettings.getProfile() != (byte)dataStringProfile.getProfileValue())
                        client.setPersistentString(deviceId, (byte) 1, (byte)dataStringProfile.getProfileValue(), data.get(1), null, errorHandler);
                }, errorHandler);
        }
    }
}
