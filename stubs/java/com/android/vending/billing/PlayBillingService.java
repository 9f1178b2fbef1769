// Stands in for the Play Store's billing service behind IInAppBillingService. It answers unpaid: the
// purchase screen (PurchaseActivity) cancels and nothing is owned, until a test's own call setPaid(true)
// lets purchases go through. Owned purchases are kept per package until consumed; each carries Play's
// INAPP_PURCHASE_DATA JSON and a signature. The app checks no signature and its server only needs one that
// is not empty, so the signature is a plain token. getPurchases answers under the keys ShopFragment reads.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The paid switch and the owned list are static and share the class lock, so every instance and
 * the purchase screen work on one store. An owned item stays there, across instances, until
 * consumePurchase removes it.
 */
public class PlayBillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean s_bPaid = false;
    // Each owned purchase: { packageName, productId, purchaseData, signature, purchaseToken }
    private static final ArrayList<String[]> s_owned = new ArrayList<String[]>();

    private final Context m_context;

    public PlayBillingService(Context context) {
        m_context = context.getApplicationContext();
    }

    public static synchronized void setPaid(boolean paid) {
        s_bPaid = paid;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" at API 3 or later is accepted, so "subs" gets BILLING_UNAVAILABLE in this
        // stub, unlike Play, which supports subscriptions.
        return (apiVersion >= 3 && "inapp".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle w_bundle = new Bundle();
        int w_nResponse = isBillingSupported(apiVersion, packageName, type);
        if (w_nResponse == RESULT_OK && findOwned(packageName, sku, null) != null) {
            w_nResponse = RESULT_ITEM_ALREADY_OWNED;
        }
        w_bundle.putInt("RESPONSE_CODE", w_nResponse);
        if (w_nResponse == RESULT_OK) {
            Intent w_intent = new Intent(m_context, PurchaseActivity.class);
            w_intent.putExtra("packageName", packageName);
            w_intent.putExtra("sku", sku);
            w_intent.putExtra("developerPayload", developerPayload);
            w_bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, w_intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return w_bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle w_bundle = new Bundle();
        int w_nResponse = isBillingSupported(apiVersion, packageName, type);
        w_bundle.putInt("RESPONSE_CODE", w_nResponse);
        if (w_nResponse == RESULT_OK) {
            ArrayList<String> w_skus = new ArrayList<String>();
            ArrayList<String> w_data = new ArrayList<String>();
            ArrayList<String> w_signatures = new ArrayList<String>();
            synchronized (PlayBillingService.class) {
                for (String[] w_purchase : s_owned) {
                    if (w_purchase[0].equals(packageName)) {
                        w_skus.add(w_purchase[1]);
                        w_data.add(w_purchase[2]);
                        w_signatures.add(w_purchase[3]);
                    }
                }
            }
            w_bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", w_skus);
            w_bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", w_data);
            w_bundle.putStringArrayList("INAPP_DATA_SIGNATURE", w_signatures);
        }
        return w_bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (PlayBillingService.class) {
            String[] w_purchase = findOwned(packageName, null, purchaseToken);
            if (w_purchase == null) {
                return RESULT_ITEM_NOT_OWNED;
            }
            s_owned.remove(w_purchase);
            return RESULT_OK;
        }
    }

    // Called by the purchase screen: with setPaid(true) the item becomes owned and its result is returned.
    static synchronized Intent purchase(String packageName, String sku, String developerPayload) {
        Intent w_result = new Intent();
        if (!s_bPaid) {
            w_result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return w_result;
        }
        String w_strToken = UUID.randomUUID().toString();
        String w_strData;
        try {
            JSONObject w_json = new JSONObject();
            w_json.put("orderId", "GPA." + UUID.randomUUID().toString().substring(0, 18));
            w_json.put("packageName", packageName);
            w_json.put("productId", sku);
            w_json.put("purchaseTime", System.currentTimeMillis());
            w_json.put("purchaseState", 0);
            w_json.put("developerPayload", developerPayload);
            w_json.put("purchaseToken", w_strToken);
            w_strData = w_json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String w_strSignature = "sig-" + w_strToken;
        s_owned.add(new String[] { packageName, sku, w_strData, w_strSignature, w_strToken });
        w_result.putExtra("RESPONSE_CODE", RESULT_OK);
        w_result.putExtra("INAPP_PURCHASE_DATA", w_strData);
        w_result.putExtra("INAPP_DATA_SIGNATURE", w_strSignature);
        return w_result;
    }

    private static synchronized String[] findOwned(String p_strPackage, String p_strSku, String p_strToken) {
        for (String[] w_purchase : s_owned) {
            if (w_purchase[0].equals(p_strPackage) && (p_strSku == null || w_purchase[1].equals(p_strSku))
                    && (p_strToken == null || w_purchase[4].equals(p_strToken))) {
                return w_purchase;
            }
        }
        return null;
    }
}
