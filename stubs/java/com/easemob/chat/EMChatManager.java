// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Login, conversations per user name, unread counts and the chat broadcasts. Messages from
 * patients enter through {@link #receiveMessage} (or {@link #receiveOfflineMessage}), read receipts
 * through {@link #ackMessage}, a lost connection through {@link #raiseDisconnected}.
 */
public class EMChatManager {
    private static final EMChatManager INSTANCE = new EMChatManager();
    private static final String ACTION_PREFIX = "easemob.";

    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private final Map<String, EMMessage> messagesById = new HashMap<String, EMMessage>();
    private final List<EMConnectionListener> listeners = new CopyOnWriteArrayList<EMConnectionListener>();
    private String currentUser;
    private String currentNick;
    private static Context appContext;

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    /** Any non-empty user and password is accepted; the callback runs on the caller's thread. */
    public void login(String user, String pwd, EMCallBack cb) {
        if (user == null || user.isEmpty() || pwd == null || pwd.isEmpty()) {
            cb.onError(-1005, "invalid user name or password");
            return;
        }
        synchronized (this) {
            if (currentUser != null && !currentUser.equals(user)) {
                conversations.clear();   // another account: its conversations are not this one's
                messagesById.clear();
                currentNick = null;
            }
            currentUser = user;
        }
        cb.onSuccess();
    }

    /** Conversations live in memory only, so there is nothing to load. */
    public void loadAllConversations() {
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (currentUser == null || nick == null) {
            return false;
        }
        currentNick = nick;
        return true;
    }

    public String getNewMessageBroadcastAction() {
        return ACTION_PREFIX + "newmsg";
    }

    public String getAckMessageBroadcastAction() {
        return ACTION_PREFIX + "ackmsg";
    }

    public String getOfflineMessageBroadcastAction() {
        return ACTION_PREFIX + "offlinemsg";
    }

    public void addConnectionListener(EMConnectionListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeConnectionListener(EMConnectionListener l) {
        listeners.remove(l);
    }

    public synchronized int getUnreadMsgsCount() {
        int total = 0;
        for (EMConversation c : conversations.values()) {
            total += c.getUnreadMsgCount();
        }
        return total;
    }

    public synchronized EMMessage getMessage(String msgId) {
        return messagesById.get(msgId);
    }

    /** Never null: an empty conversation is created on first use. */
    public synchronized EMConversation getConversation(String username) {
        EMConversation c = conversations.get(username);
        if (c == null) {
            c = new EMConversation();
            conversations.put(username, c);
        }
        return c;
    }

    public void activityResumed() {
    }

    /**
     * A single-chat message from user {@code from} to {@code to} arrives as the server would
     * deliver it: stored in the conversation with {@code from}, counted unread, then announced by
     * the ordered new-message broadcast with extras "from" and "msgid". A message id already
     * received is ignored. Returns the stored message.
     */
    public EMMessage receiveMessage(Context ctx, String from, String to, String msgId) {
        EMMessage msg;
        synchronized (this) {
            if (ctx != null) {
                appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            }
            msg = messagesById.get(msgId);
            if (msg != null) {
                return msg;
            }
            msg = new EMMessage(EMMessage.ChatType.Chat, to);
            // Duplicate ids are caught above, so a message is counted unread only once.
            messagesById.put(msgId, msg);
            getConversation(from).addUnread(msgId, msg);
        }
        if (appContext != null) {
            Intent intent = new Intent(getNewMessageBroadcastAction());
            intent.putExtra("from", from);
            intent.putExtra("msgid", msgId);
            intent.putExtra("type", 1);   // text
            appContext.sendOrderedBroadcast(intent, null);
        }
        return msg;
    }

    /**
     * Messages from {@code from} that were kept while the app was offline arrive when it connects:
     * stored and counted unread like {@link #receiveMessage}, then announced by the offline-message
     * broadcast with extra "fromuser" (the senders).
     */
    public void receiveOfflineMessage(Context ctx, String from, String to, String msgId) {
        synchronized (this) {
            if (!messagesById.containsKey(msgId)) {
                EMMessage msg = new EMMessage(EMMessage.ChatType.Chat, to);
                messagesById.put(msgId, msg);
                getConversation(from).addUnread(msgId, msg);
            }
        }
        Intent intent = new Intent(getOfflineMessageBroadcastAction());
        intent.putExtra("fromuser", new String[] { from });
        ctx.sendBroadcast(intent);
    }

    /**
     * User {@code from} has read message {@code msgId} of the conversation with him: announced by
     * the ordered ack broadcast with extras "from" and "msgid".
     */
    public void ackMessage(Context ctx, String from, String msgId) {
        Intent intent = new Intent(getAckMessageBroadcastAction());
        intent.putExtra("from", from);
        intent.putExtra("msgid", msgId);
        ctx.sendOrderedBroadcast(intent, null);
    }

    /** Tells every connection listener that the connection dropped (-1014: logged in elsewhere). */
    public void raiseDisconnected(int error) {
        for (EMConnectionListener l : listeners) {
            l.onDisconnected(error);
        }
    }
}
