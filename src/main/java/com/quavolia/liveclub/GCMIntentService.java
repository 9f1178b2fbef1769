/*
 * Receives GCM callbacks and turns pushes into notifications or app actions. onMessage sends
 * RECEIVE intents to showMessage, which reads the "message" extra as JSON. Type 1 builds a general
 * notification, type 3 builds a post-comment notification when the user's setting allows it, and
 * type 9 tells the XMPP endpoint's end-app listeners. Registration results are stored as the token
 * in ApplicationSetting. Every notification uses GCM_NOTIFICATION_ID, so a new one replaces the
 * one already shown.
 */
package com.quavolia.liveclub;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.quavolia.liveclub.ui.IntroActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    /**
     * Used by the no-argument constructor and by ApplicationSetting.onGCM when it registers.
     */
    public static final String GCM_PROJECT_ID = "YOUR_GCM_SENDER_ID";
    public static final int GCM_NOTIFICATION_ID = 1;
    private final String TAG = "GCMIntentService";

    /**
     * Android creates services through a public no-argument constructor, so this one passes the
     * sender id to the base class.
     */
    public GCMIntentService() {
        this(GCM_PROJECT_ID);
    }

    public GCMIntentService(String senderId) {
        super(senderId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Other actions are ignored. Exceptions are logged so that a bad payload does not stop the
        // service.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            try {
                showMessage(context, intent);
            }catch(NullPointerException e) {
                Log.e(TAG, "Null err : " + e.getMessage());
            } catch(Exception e) {
                Log.e(TAG, "Excp err : " + e.getMessage());
            }
        }
    }

    @Override
    protected void onError(Context context, String msg) {
        Log.w(TAG, "onError!! " + msg);
    }

    @Override
    protected void onRegistered(Context context, String regID) {
        Log.d(TAG, "onRegistered. regId : " + regID);

        // A null or empty id is skipped, which keeps any token already stored.
        if (regID != null && !regID.equals("")) {
            ApplicationSetting w_app = (ApplicationSetting) context.getApplicationContext();
            w_app.setGcmToken(regID);
        }
    }

    @Override
    protected void onUnregistered(Context context, String regID) {
        Log.w(TAG, "onUnregistered!!" + regID);
    }

    @SuppressLint("InlinedApi")
    private void showMessage(Context context, Intent intent) throws NullPointerException {
        final int MESSAGE_TYPE_NOTI = 1;
        final int MESSAGE_TYPE_POSTCOMMENT  = 3;

        final int MESSAGE_TYPE_ENDAPP = 9;

        // A payload looks like {"type":1,"message":"Hi","ticker":"T","title":"News"}, with "url"
        // optional for type 1 and "postno" used for type 3.
        String w_strGCMMessage = intent.getStringExtra("message");
        JSONObject w_jsonMessage;
        int w_nMsgType;
        String w_strMessage;

        // If the JSON does not parse, or "type" or "message" is missing, the push is dropped.
        try {
            w_jsonMessage = new JSONObject(w_strGCMMessage);
            w_nMsgType = w_jsonMessage.getInt("type");
            w_strMessage = w_jsonMessage.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (w_nMsgType == MESSAGE_TYPE_NOTI) { // type = 1 인 경우
            String w_strTicker = "";
            String w_strTitle = "";
            String w_strUrl = "";
            // These are read in order, so a missing "ticker" throws before "title" is read; both
            // then stay empty while the notification is still posted.
            try {
                w_strTicker = w_jsonMessage.getString("ticker");
                w_strTitle = w_jsonMessage.getString("title");
                if (w_jsonMessage.has("url"))
                    w_strUrl = w_jsonMessage.getString("url");
                else
                    w_strUrl = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent w_notificationIntent;
            // Opens MainActivity when Util.isApplicationRunningBackground returns true, and
            // IntroActivity otherwise.
            if(Util.isApplicationRunningBackground(context)) {
                w_notificationIntent = new Intent(context, MainActivity.class);
            } else {
                w_notificationIntent = new Intent(context, IntroActivity.class);
            }

            // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the activity
            // instead of stacking a new one.
            w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent w_pendingIntentToApp;
            // A non-empty url makes tapping the notification open an ACTION_VIEW intent for that
            // address instead of the app. Both branches use request code 0 with
            // FLAG_UPDATE_CURRENT, so a matching PendingIntent that already exists gets its extras
            // updated.
            if(w_strUrl.isEmpty())
                w_pendingIntentToApp = PendingIntent.getActivity(context, 0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                w_pendingIntentToApp = PendingIntent.getActivity(this, 0,
                    new Intent(Intent.ACTION_VIEW).setData(Uri.parse(w_strUrl)), PendingIntent.FLAG_UPDATE_CURRENT);

            Noti_Notification(context, w_strTitle, w_strMessage, w_strTicker, w_strUrl, w_pendingIntentToApp);
        } else if(w_nMsgType == MESSAGE_TYPE_POSTCOMMENT) {
            // Stays 0 when "postno" is missing or unreadable; values of 0 or below post nothing.
            int w_PostNo = 0;
            try {
                w_PostNo = w_jsonMessage.getInt("postno");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(w_PostNo > 0)
                Noti_PostComment(w_PostNo);
        } else if(w_nMsgType == MESSAGE_TYPE_ENDAPP)
            endApp();
    }

    /**
     * This notification always uses the default sound and vibration and clears itself when tapped.
     */
    private void Noti_Notification(Context p_context, String p_strTitle, String p_strMsg, String p_strTicker, String p_strUrl, PendingIntent p_pi) {
        NotificationManager w_nm = (NotificationManager) p_context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder w_builder = new NotificationCompat.Builder(p_context)
                .setSmallIcon(R.mipmap.icon)
                        .setContentTitle(p_strTitle)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(p_strMsg))
                        .setTicker(p_strTicker)
                        .setContentText(p_strMsg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentIntent(p_pi);

        w_nm.notify(GCM_NOTIFICATION_ID, w_builder.build());
    }

    private void Noti_PostComment(int p_PostNo) {
        ApplicationSetting w_app = (ApplicationSetting)getApplicationContext();

        // Posts only when the user's PostCommentNoti setting is 1.
        if(w_app.getMe().PostCommentNoti == 1) {
            Intent w_notificationIntent;
            // Opens MainActivity when an endpoint exists and checkPlayApp returns true, and
            // IntroActivity otherwise; the PostNo extra goes along in both cases.
            if (w_app.getXmppEndPoint() != null && w_app.getXmppEndPoint().checkPlayApp()) {
                w_notificationIntent = new Intent(this, MainActivity.class);
            } else {
                w_notificationIntent = new Intent(this, IntroActivity.class);
            }
            w_notificationIntent.putExtra("PostNo", p_PostNo);

            w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent w_pendingIntentToApp = PendingIntent.getActivity(this, 0,
                    w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager w_nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder w_builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.icon)
                    .setTicker(getString(R.string.noti_postcomment))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.noti_postcomment))
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.noti_postcomment)))
                            .setContentIntent(w_pendingIntentToApp);

            // Sound and vibration apply only when there is no endpoint or playVideo is false. The
            // user's settings map as follows: 1/1 gives both, 1/0 gives sound, 0/1 gives
            // vibration, and 0/0 gives a silent notification.
            if (w_app.getXmppEndPoint() == null || !w_app.getXmppEndPoint().playVideo) {
                if (w_app.getMe().NotiSound == 1 && w_app.getMe().NotiVibration == 1) {
                    w_builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                } else if (w_app.getMe().NotiSound == 1 && w_app.getMe().NotiVibration == 0) {
                    w_builder.setDefaults(Notification.DEFAULT_SOUND);
                } else if (w_app.getMe().NotiSound == 0 && w_app.getMe().NotiVibration == 1) {
                    w_builder.setDefaults(Notification.DEFAULT_VIBRATE);
                }
            }

            w_nm.notify(GCM_NOTIFICATION_ID, w_builder.build());
        }
    }

    /**
     * The request is ignored unless an endpoint exists and checkPlayApp returns true.
     */
    private void endApp() {
        ApplicationSetting w_app = (ApplicationSetting) getApplicationContext();
        if(w_app.getXmppEndPoint() != null && w_app.getXmppEndPoint().checkPlayApp()){
            w_app.getXmppEndPoint().notifyEndAppListeners();
        }
    }
}
