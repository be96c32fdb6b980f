package info.jalralor.bankservice.services;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

class CaseMessage {

    private UUID uuid;
    private String message;
    private String time;
    private int tip;
    private Message.setOnRefresh setOnRefresh;
    private String url;

    public CaseMessage(String message, int tip, UUID uuid, String url, Message.setOnRefresh setOnRefresh) {
        Date dateNow = new Date();
        // The time is fixed once, when the message is created, and shows only hours, minutes and
        // seconds, for example "14:05:09".
        SimpleDateFormat formatForDateNow = new SimpleDateFormat("HH:mm:ss");
        this.time = formatForDateNow.format(dateNow);
        this.message = message;
        this.tip = tip;
        this.url = url;
        this.setOnRefresh = setOnRefresh;
        this.uuid = uuid;
    }

    /**
     * A message stays current only while its callback, given the stored tip, returns true.
     */
    public boolean actual() {
        return setOnRefresh.refresh(tip);
    }

    public String getMessage() {
        return time + " " + message;
    }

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
