/*
 * Keeps one list of device status messages, shared by the whole process. add appends a CaseMessage
 * unless a matching one is already held, and get prunes the list before returning it. Pruning
 * removes messages whose refresh callback reports them as no longer current, and messages whose
 * device UUID belongs to no configured group.
 */
package info.jalralor.bankservice.services;

import info.jalralor.bankservice.config.CommonConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Message {

    private static List<CaseMessage> messages = new ArrayList<>();

    /**
     * Skips a message when one with the same device UUID and the same text is already held; the
     * type and url are not compared.
     */
    public void add(String text, int type, UUID uuid, String url, OnRefresh onRefresh) {
        boolean write = true;
        for(CaseMessage cm : messages) {
            if (cm.getUuid().equals(uuid) && cm.getMessageNotTime().equals(text)) {
                write = false;
                break;
            }
        }
        if(write) {
            messages.add(new CaseMessage(text, type, uuid, url, onRefresh));
        }
    }

    public List<CaseMessage> get(CommonConfig config) {
        // Walks the list backwards, so removing index i does not shift the entries still to be
        // visited.
        for(int i = messages.size() - 1; i >= 0; i--) {
            // Both tests are always evaluated, so every held message's refresh callback runs on
            // each call to get.
            if(!messages.get(i).actual() | config.findGroupByDeviceID(messages.get(i).getUuid()) == null)
                messages.remove(i);
        }
        // Returns the static list itself, so the caller sees later additions and removals.
        return messages;
    }

    public interface OnRefresh {
        boolean refresh(int type);
    }

    @Deprecated
    private static List<String> textMessages = new ArrayList<>();

    @Deprecated
    public static List<String> getMessage() {
        return textMessages;
    }

    @Deprecated
    public void addS(String text) {
        textMessages.add(text);
    }
}
