// Stands in for the Facebook SDK's FacebookSdk: sign-in is not rebuilt, so initialising only records that it happened.
// Its state lives in the app's process: initialising from another application (a new process, as each test of the
// host makes one) starts without the trackers of the old one.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context s_context;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context w_app = context.getApplicationContext();
        if (s_context != null && s_context != w_app) {
            AccessTokenTracker.stopAll();
            ProfileTracker.stopAll();
        }
        s_context = w_app;
    }

    public static synchronized boolean isInitialized() {
        return s_context != null;
    }
}
