// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob.chat;

import java.util.LinkedHashMap;
import java.util.Map;

/** The messages exchanged with one user name, in arrival order. */
public class EMConversation {
    private final Map<String, EMMessage> messages = new LinkedHashMap<String, EMMessage>();
    private int unread;

    EMConversation() {
    }

    public synchronized EMMessage getMessage(String msgId) {
        return messages.get(msgId);
    }

    public synchronized int getUnreadMsgCount() {
        return unread;
    }

    public synchronized void resetUnreadMsgCount() {
        unread = 0;
    }

    synchronized void addUnread(String msgId, EMMessage msg) {
        messages.put(msgId, msg);
        unread++;
    }
}
