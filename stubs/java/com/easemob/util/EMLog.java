// Stand-in for the Easemob chat SDK (com.easemob.*), written for this project from the app's calls.
// No server: it keeps the chat bookkeeping in memory.
package com.easemob.util;

import android.util.Log;

public class EMLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
