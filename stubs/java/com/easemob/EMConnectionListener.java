// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    /** error -1014: another device logged in with the same user. */
    void onDisconnected(int error);
}
