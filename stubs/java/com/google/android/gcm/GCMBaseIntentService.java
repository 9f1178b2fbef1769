// Stands in for the GCM client library's GCMBaseIntentService: the IntentService the app extends; it turns the
// REGISTRATION and RECEIVE intents into onRegistered / onUnregistered / onError / onMessage calls.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    @Override
    public final void onHandleIntent(Intent intent) {
        String w_strAction = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(w_strAction)) {
            String w_strRegId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String w_strError = intent.getStringExtra("error");
            if (w_strRegId != null) {
                GCMRegistrar.setRegistrationId(this, w_strRegId);
                onRegistered(this, w_strRegId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String w_strOldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, w_strOldId);
            } else if (w_strError != null) {
                // Every error goes straight to onError here; the library first retries a
                // SERVICE_NOT_AVAILABLE error with backoff.
                onError(this, w_strError);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(w_strAction)) {
            onMessage(this, intent);
        }
    }

    // The app's service is <package>.GCMIntentService, as the library expects.
    static void runIntentInService(Context context, Intent intent) {
        // No wake lock is taken, unlike the library, which holds one until onHandleIntent has run.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
