// Stands in for the Facebook SDK's FacebookSdk: sign-in is not rebuilt, so initialising only records that it happened.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context s_context;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        s_context = context.getApplicationContext();
    }

    public static synchronized boolean isInitialized() {
        return s_context != null;
    }
}
