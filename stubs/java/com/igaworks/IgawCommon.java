// Stands in for the IGAWorks tracking SDK's IgawCommon. No tracking server is contacted: app starts and
// screen sessions (with their length) are written to the log.
package com.igaworks;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public final class IgawCommon {
    private static final String TAG = "IgawCommon";
    private static String s_strSession = null;
    private static long s_lSessionStart = 0;

    private IgawCommon() {
    }

    public static void startApplication(Context context) {
        Log.i(TAG, "application started: " + context.getPackageName());
    }

    public static synchronized void startSession(Context context) {
        s_strSession = context.getClass().getSimpleName();
        s_lSessionStart = SystemClock.elapsedRealtime();
        Log.i(TAG, "session started: " + s_strSession);
    }

    public static synchronized void endSession() {
        if (s_strSession != null) {
            Log.i(TAG, "session ended: " + s_strSession + " after " + (SystemClock.elapsedRealtime() - s_lSessionStart) + " ms");
            s_strSession = null;
        }
    }
}
