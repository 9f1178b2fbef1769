// Stands in for the LinkPrice mobile-ad SDK's LPSession (a reward offerwall). No ad network is reachable
// here, so no offer is ever published: the publish state is hidden ("H") with a count of 0, and the ad list
// says there are none.
package com.linkprice.lpmobilead;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.linkprice.lpmobilead.util.LPServiceCallback;

import java.util.HashMap;
import java.util.Map;

public final class LPSession {
    private static final String TAG = "LPSession";
    private static boolean s_bDebug = false;
    private static String s_strMediaId = "";
    private static String s_strSessionKey = "";
    private static String s_strUserId = "";
    private static String s_strMediaData = "";

    private LPSession() {
    }

    public static void setDebugMode(boolean debug) {
        s_bDebug = debug;
    }

    public static void setMediaId(String mediaId) {
        s_strMediaId = mediaId;
    }

    public static void setSessionKey(String sessionKey) {
        s_strSessionKey = sessionKey;
    }

    public static void setUserId(String userId) {
        s_strUserId = userId;
    }

    public static void setMediaData(String mediaData) {
        s_strMediaData = mediaData;
    }

    public static void queryPublishState(final Context context, final LPServiceCallback callback) {
        final Map<String, String> w_result = new HashMap<String, String>();
        w_result.put("state", "H");
        w_result.put("total_count", "0");
        if (s_bDebug) {
            Log.d(TAG, "media " + s_strMediaId + (s_strSessionKey.isEmpty() ? " (no session key)" : "")
                    + ", user " + s_strUserId + ", data '" + s_strMediaData + "': " + w_result);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReturn(context, w_result);
            }
        });
    }

    public static void showAdList(Context context, String title) {
        new AlertDialog.Builder(context).setTitle(title).setMessage("No offers available.")
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void onDestroy() {
        s_strMediaId = "";
        s_strSessionKey = "";
        s_strUserId = "";
        s_strMediaData = "";
    }
}
