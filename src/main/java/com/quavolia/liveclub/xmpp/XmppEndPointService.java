/*
 * A started service that logs the current user into the XMPP endpoint held by the application and
 * then handles incoming events. Video start requests either open VideoConnectActivity or get a
 * "video_no_time" reply, and new chat messages raise a notification. onStartCommand stops early
 * unless a valid user is set, reads the stored password from the "UserInfo" preferences, and on a
 * background thread waits for the application's xmppConnect flag before connecting and registering
 * itself as listener. getAlram decides whether the wall-clock time lies in the start/end window
 * that TimeDialogFragment saves on the application object. onDestroy disconnects and unregisters.
 */
package com.quavolia.liveclub.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.quavolia.liveclub.ApplicationSetting;
import com.quavolia.liveclub.R;
import com.quavolia.liveclub.data.MsgListInfo;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.ui.IntroActivity;
import com.quavolia.liveclub.ui.MainActivity;
import com.quavolia.liveclub.ui.VideoConnectActivity;

import java.util.Calendar;

public class XmppEndPointService extends Service implements VideoStartListener, MessagListener {

    //----------------------------------------------------------------------------------------------
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final String TAG = "XmppEndPointService";

    //----------------------------------------------------------------------------------------------
    // Member Variables
    //----------------------------------------------------------------------------------------------
    private ApplicationSetting m_app = null;
    private XmppEndPoint m_xmppEndpoint = null;

    /**
     * Bound to the thread that calls onStartCommand, the main thread, so the worker thread can
     * post toasts back to it.
     */
    private Handler m_hUIThread = null;
    private String m_Password = "";

    //----------------------------------------------------------------------------------------------
    // Methods for/from SuperClass/Interfaces
    //----------------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent p_intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent p_intent, int p_nFlags, int p_nServiceId) {

        super.onStartCommand(p_intent, p_nFlags, p_nServiceId);

        m_hUIThread = new Handler();

        m_app = (ApplicationSetting)getApplicationContext();

        // Without a valid user nothing connects, yet START_STICKY is still returned, so the system
        // may restart the service later.
        if ( m_app == null || m_app.getMe() == null || !m_app.getMe().isValid() )
            return START_STICKY;

        SharedPreferences w_sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if ( w_sp != null )
            m_Password = w_sp.getString("Pw", "" );

        // Connecting runs off the main thread; the loop polls the flag every 100 ms with no
        // timeout.
        new Thread() {
            public void run () {
                while ( m_app.xmppConnect != true ) {
                    try { Thread.sleep(100); } catch ( Exception ex ) { }
                }

                boolean w_bSuccess = false;

                // fall back to the default password when none is stored
                if ( "".equals(m_Password) || m_Password.isEmpty() )
                    m_Password = "XMPP_DEFAULT_PASSWORD";

                if (!m_Password.isEmpty())
                    w_bSuccess = m_app.getXmppEndPoint().doConnect(String.valueOf(m_app.getMe().UserId), m_Password);

                // On failure only a toast is shown. m_xmppEndpoint stays null, so no listener is
                // registered and onDestroy skips the disconnect.
                if ( !w_bSuccess ) {
                    m_hUIThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(XmppEndPointService.this, R.string.xmpp_login_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else {
                    // Assigned only after a successful login; both callbacks and notifyNewMessage
                    // use this field.
                    m_xmppEndpoint = m_app.getXmppEndPoint();
                    m_xmppEndpoint.setVideoStartListener(XmppEndPointService.this);

                    m_xmppEndpoint.addMessagListener(XmppEndPointService.this);
                }
            }
        }.start();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Entered only when login succeeded, since m_xmppEndpoint is set only then.
        if ( m_app != null && m_xmppEndpoint != null ) {
            // disconnect with xmpp server
            while ( m_app.getXmppEndPoint().isConnected() ) {
                if ( m_app.getXmppEndPoint().isConnected() ) {
                    m_app.getXmppEndPoint().doDisconnect();
                }
            }

            // Unregistering stops the endpoint from calling into a destroyed service.
            m_xmppEndpoint.setVideoStartListener(null);
            m_xmppEndpoint.removeMessagListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onVideoStartMessage(UserInfo p_userInfo, String p_Content, Long p_SendTime) {
        //else - send video setup msg to peer
        if ( m_xmppEndpoint.checkPlayApp() || getAlram() ) {
            // Integer division truncates: a send time 10 999 ms ago gives 10 and opens the call
            // screen; 11 000 ms gives 11 and is dropped.
            Long nowTime = System.currentTimeMillis();
            // The age is in seconds, so a call sent more than 10 seconds ago is dropped; a null
            // send time throws on unboxing.
            if ( (nowTime - p_SendTime) / 1000L <= 10L ) {
                Intent intent = new Intent(XmppEndPointService.this, VideoConnectActivity.class);
                intent.putExtra("user", p_userInfo);
                intent.putExtra("SendCall", false);
                // Required when starting an activity from a service context rather than an
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                XmppEndPointService.this.startActivity(intent);
            }
        }
        else {
            m_xmppEndpoint.sendMsg(p_userInfo, "video_no_time");
            m_xmppEndpoint.setVideoState(XmppEndPoint.VideoState.VideoState_Ready);
        }
    }

    /**
     * Taps open MainActivity when checkPlayApp is true, else IntroActivity, with the "NewMsg"
     * extra set. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
     * its extras, and the fixed id 1 means each message replaces the previous notification.
     */
    private void notifyNewMessage(String p_strTitle, String p_strMsg, String p_strTicker) {
        Intent w_notificationIntent;
        if ( m_xmppEndpoint.checkPlayApp() ) {
            w_notificationIntent = new Intent(XmppEndPointService.this, MainActivity.class);
        }
        else {
            w_notificationIntent = new Intent(XmppEndPointService.this, IntroActivity.class);
        }
        w_notificationIntent.putExtra("NewMsg", true);
        // Reuses an existing instance of the target activity at the top of its task instead of
        // stacking a new one.
        w_notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent w_pendingIntentToApp = PendingIntent.getActivity(XmppEndPointService.this, 0, w_notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager w_nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder w_builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.icon)
                .setTicker(p_strTicker)
                .setContentTitle(p_strTitle)
                .setContentText(p_strMsg)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(p_strMsg))
                .setContentIntent(w_pendingIntentToApp);

        // Only the values 1 and 0 are matched: sound 1 and vibration 1 gives both; if both are 0,
        // or either holds any other value, no defaults are set and the notification is silent.
        if ( m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 1 ) {
            w_builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        } else if( m_app.getMe().NotiSound == 1 && m_app.getMe().NotiVibration == 0 ) {
            w_builder.setDefaults(Notification.DEFAULT_SOUND);
        } else if( m_app.getMe().NotiSound == 0 && m_app.getMe().NotiVibration == 1 ) {
            w_builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        w_nm.notify(1, w_builder.build());
    }

    @Override
    public void onNewMessage(MsgListInfo p_MsgListInfo) {
        // A notification is raised only when onoffApp is false, the time is inside the getAlram
        // window and no video is playing.
        if ( m_xmppEndpoint.onoffApp == false
                && getAlram() == true
                && !m_xmppEndpoint.playVideo ) {
            String strMsg;
            // Types 1, 4 and 5 are shown as fixed strings; every other type shows the message
            // text. The same string is used for both ticker and body, and the sender's NickName is
            // the title.
            if ( p_MsgListInfo.type == 1 )
                strMsg = getString(R.string.xmpp_noti_image);
            else if ( p_MsgListInfo.type == 4 )
                strMsg = getString(R.string.xmpp_noti_heart);
            else if ( p_MsgListInfo.type == 5 )
                strMsg = getString(R.string.msguser_emoticon);
            else
                strMsg = p_MsgListInfo.message;
            notifyNewMessage(p_MsgListInfo.NickName, strMsg, strMsg);
        }
    }

    //Time check
    public boolean getAlram() {
        //get Current time
        Calendar today = Calendar.getInstance();

        // Returns whether the current hour and minute lie in the window, inclusive at both ends at
        // minute precision. Hours are compared first, and minutes only at the start or end hour.
        int w_hour = today.get(Calendar.HOUR_OF_DAY);
        int w_min = today.get(Calendar.MINUTE);

        //Alarm time
        int w_Shour = m_app.m_TimeS_h;
        // Read from the application fields that TimeDialogFragment updates, not reloaded from
        // preferences.
        int w_Smin = m_app.m_TimeS_m;
        int w_Ehour = m_app.m_TimeE_h;
        int w_Emin = m_app.m_TimeE_m;

        //Start Set < End Set
        if ( w_Shour < w_Ehour ) {
            // start < current < end
            if ( w_Shour < w_hour && w_hour < w_Ehour ) {
                // Same-day window example, 09:30 to 18:15: 12:00 is true here, 09:45 and 18:15 are
                // true below, and 09:29 and 18:16 fall through to false.
                return true;
            }
            // current = start
            //Start Set < End Set - Start Minute <= Current Minute
            else if ( w_Shour == w_hour && w_Smin <= w_min ) {
                return true;
            }
            //current = end
            //Start Set < End Set - Current Minute <= End Minute
            else if ( w_Ehour == w_hour && w_min <= w_Emin ) {
                return true;
            }
            else {
                return false;
            }
        }
        //Start Set > End Set
        else if ( w_Shour > w_Ehour ) {
            // current < end
            if ( w_hour < w_Ehour ) {
                // Window wrapping past midnight, 22:00 to 06:30: 03:00 is true here and 23:10
                // below. At 22:xx the start minute decides; 06:45 is false, and so is 12:00.
                return true;
            }
            // current > start
            else if ( w_hour > w_Shour ) {
                return true;
            }
            // start = current
            //Current Time = Start Set - Minute
            else if ( w_hour == w_Shour ) {
                if (  w_Smin <= w_min ) {
                    return true;
                }
                else {
                    return false;
                }
            }
            //current = end
            //Current Time = End Set - Minute
            //End Set - Current Time <= End Minute
            else if ( w_hour == w_Ehour ) {
                if ( w_min <= w_Emin ) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        //equal
        //Start Set == End Set - Minute
        else if ( w_Shour == w_Ehour ) {
            // Same hour with start minute not after end minute, 08:10 to 08:50: only 08:10 through
            // 08:50 are inside.
            if ( w_Smin <= w_Emin ) {
                //Start Minute <= Current Minute && Current Minute <= End Minute
                if ( w_Shour == w_hour && w_Smin <= w_min && w_min <= w_Emin ) {
                    return true;
                }
                else {
                    return false;
                }
            }
            else {
                if ( w_Shour == w_hour ) {
                    if ( w_Smin <= w_min || w_min <= w_Emin ) {
                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    // Start minute after end minute at the same hour wraps through the whole day.
                    // With 08:50 to 08:10, every hour but 8 is inside, and at hour 8 only minutes
                    // 50 and later or 10 and earlier are; 08:30 is outside.
                    return true;
                }
            }
        }

        return false;
    }
}
