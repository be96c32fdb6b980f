/*
 * Holds one status message for a device, stamped with the time of creation, together with a link
 * and a callback that decides whether the message is still current. Message keeps a list of these
 * and drops each one once actual() returns false.
 */
package info.jalralor.bankservice.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class CaseMessage {

    private UUID uuid;
    private String message;
    private String time;
    private int type;
    private Message.OnRefresh onRefresh;
    private String url;

    public CaseMessage(String message, int type, UUID uuid, String url, Message.OnRefresh onRefresh) {
        Date dateNow = new Date();
        // Only hours, minutes and seconds are kept, so getMessage yields text such as "14:05:09
        // text" with no date part.
        SimpleDateFormat formatForDateNow = new SimpleDateFormat("HH:mm:ss");
        this.time = formatForDateNow.format(dateNow);
        this.message = message;
        this.type = type;
        this.url = url;
        this.onRefresh = onRefresh;
        this.uuid = uuid;
    }

    /**
     * A message stays current only while its callback, given the stored type, returns true.
     */
    public boolean actual() {
        return onRefresh.refresh(type);
    }

    public String getMessage() {
        return time + " " + message;
    }

    /**
     * Returns the bare text without the time stamp, which is what Message compares when it looks
     * for duplicates.
     */
    public String getMessageNotTime() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public UUID getUuid() {
        return uuid;
    }
}
