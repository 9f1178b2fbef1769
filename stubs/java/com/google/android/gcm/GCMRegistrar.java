// Stands in for the GCM client library's GCMRegistrar. There is no Google push service here: register()
// issues a registration id itself and hands it to the app's GCMIntentService, as GCM's REGISTRATION
// callback would; the id is kept in the app's preferences once the service has received it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
        // Only the API level is checked; the library also throws when the Google Services
        // Framework package is not installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void checkManifest(Context context) {
        PackageManager w_pm = context.getPackageManager();
        String w_strPackage = context.getPackageName();
        String w_strPermission = w_strPackage + ".permission.C2D_MESSAGE";
        try {
            w_pm.getPermissionInfo(w_strPermission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + w_strPermission);
        }
        for (String w_strAction : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            Intent w_intent = new Intent(w_strAction).setPackage(w_strPackage);
            if (w_pm.queryBroadcastReceivers(w_intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + w_strAction);
            }
        }
    }

    public static String getRegistrationId(Context context) {
        // The stored id is returned as is, while the library also stores the app version and
        // returns an empty id once that version changes.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        Intent w_intent = new Intent(ACTION_REGISTRATION);
        w_intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
        GCMBaseIntentService.runIntentInService(context, w_intent);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }
}
