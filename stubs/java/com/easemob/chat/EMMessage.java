// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob.chat;

public class EMMessage {
    public enum ChatType { Chat, GroupChat }

    /** Set by the app when the read receipt for this message has been handled. */
    public volatile boolean isAcked;

    private final ChatType chatType;
    private final String to;

    EMMessage(ChatType chatType, String to) {
        this.chatType = chatType;
        this.to = to;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getTo() {
        return to;
    }
}
