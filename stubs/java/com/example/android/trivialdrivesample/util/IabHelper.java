// Stands in for the TrivialDrive sample's IabHelper, with only its setup: it binds the Play billing service
// and reports whether in-app billing (API 3) is supported. Where no billing service answers the bind,
// setup reports BILLING_UNAVAILABLE.
package com.example.android.trivialdrivesample.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    private final Context m_context;
    private boolean m_bDebug = false;

    /**
     * The public key is ignored here, so no purchase signature is ever verified, unlike the
     * sample's IabHelper, which keeps the key to check each purchase.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        m_context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        m_bDebug = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent w_intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        w_intent.setPackage("com.android.vending");
        ServiceConnection w_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                IInAppBillingService w_service = IInAppBillingService.Stub.asInterface(service);
                int w_nResponse = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                if (w_service != null) {
                    try {
                        w_nResponse = w_service.isBillingSupported(3, m_context.getPackageName(), "inapp");
                    } catch (RemoteException e) {
                        // A RemoteException is only logged and setup reports BILLING_UNAVAILABLE,
                        // whereas the sample's helper reports its own remote-exception result
                        // code.
                        Log.w("IabHelper", e);
                    }
                }
                finishSetup(listener, w_nResponse);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        if (!m_context.bindService(w_intent, w_connection, Context.BIND_AUTO_CREATE)) {
            finishSetup(listener, BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }

    private void finishSetup(OnIabSetupFinishedListener p_listener, int p_nResponse) {
        IabResult w_result = new IabResult(p_nResponse, p_nResponse == BILLING_RESPONSE_RESULT_OK
                ? "Setup successful." : "Billing service unavailable on device.");
        if (m_bDebug) {
            Log.d("IabHelper", "Setup finished: " + w_result);
        }
        p_listener.onIabSetupFinished(w_result);
    }
}
