/*
 * Holds process-wide state for the app and builds its shared services when the process starts: the
 * database manager, the Net client, the saved user, the GCM token, referrer data, filter settings
 * and lazily created Volley objects. onCreate starts GCM registration, then creates the database
 * manager and Net client, then loads the user, and finally asks the server for the XMPP address
 * without waiting for the reply. Until that reply succeeds, getXmppEndPoint returns null and
 * xmppConnect is false, so callers must check for null, as GCMIntentService does.
 */
package com.quavolia.liveclub;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gcm.GCMRegistrar;
import com.quavolia.liveclub.data.UserInfo;
import com.quavolia.liveclub.db.DBManager;
import com.quavolia.liveclub.network.Net;
import com.quavolia.liveclub.util.LruBitmapCache;
import com.quavolia.liveclub.xmpp.XmppEndPoint;

public class ApplicationSetting extends Application {
    /**
     * Read from the "liveclub.url" system property, with a fallback, when the class loads. Net
     * receives this string in onCreate, so assigning a new value later does not change the client
     * that was already built.
     */
    public static String URL = System.getProperty("liveclub.url", "http://admin.streamhub.example");

    /**
     * These stay at their defaults until the getIpPort callback fills them; the conference service
     * is the server IP with "conference." in front.
     */
    private String XMPP_CONFERENCE_SERVICE = "";
    private String XMPP_SERVER_IP = "";
    private int XMPP_SERVER_PORT = 5222;

    /**
     * Filled by onGCM when a registration id is already stored, or later by
     * GCMIntentService.onRegistered once registration finishes; it stays empty until then.
     */
    private String m_gsmToken="";
    private String SIGNAL_URL = "http://203.0.113.4:8080";
    private DBManager   m_dbManager = null;
    /**
     * Stays null until getIpPort succeeds; xmppConnect turns true in the same step.
     */
    private XmppEndPoint m_xmppEndPoint = null;
    public boolean xmppConnect = false;

    private Net m_web = null;
    private UserInfo m_me = null;

    private String m_ReferrerClass = "";
    private int m_ReferrerId = 0;
    private String m_ReferrerCode = "";

    public DBManager getDbManager() {
        return m_dbManager;
    }
    public Net getWeb() { return m_web; }
    public XmppEndPoint getXmppEndPoint() {
        return m_xmppEndPoint;
    }
    public String getGcmToken(){ return m_gsmToken; }
    public void setGcmToken(String p_strGsmToken ) { m_gsmToken = p_strGsmToken; }
    public UserInfo getMe() { return m_me; }
    public void setMe(UserInfo p_userInfo) { m_me = p_userInfo; }

    public int sortLocal = 0;
    public int sortSex = 0;
    public int sortSorting = 0;

    public void setSignalUrl(String p_strSignalUrl) {
        SIGNAL_URL = p_strSignalUrl;
    }

    public String getSignalUrl() {
        return SIGNAL_URL;
    }

    public void setReferrerClass(String p_Class) {
        m_ReferrerClass = p_Class;
    }
    public String getReferrerClass() {
        return m_ReferrerClass;
    }
    public void setReferrerId(int p_Id) {
        m_ReferrerId = p_Id;
    }
    public int getReferrerId() {
        return m_ReferrerId;
    }
    public void setReferrerCode(String p_Code) {
        m_ReferrerCode = p_Code;
    }
    public String getReferrerCode() { return m_ReferrerCode; }

    /**
     * The default time window runs from 0:00 to 23:59, which covers the whole day.
     */
    public int m_TimeS_h = 0;
    public int m_TimeS_m = 0;
    public int m_TimeE_h = 23;
    public int m_TimeE_m = 59;

    private RequestQueue m_volleyRequestQueue;
    private ImageLoader m_volleyImageLoader;

    /**
     * Created on first use with the application context, so the queue is not tied to any activity;
     * this check is not synchronized.
     */
    public RequestQueue getRequestQueue() {
        if(m_volleyRequestQueue == null) {
            m_volleyRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return m_volleyRequestQueue;
    }
    public ImageLoader getImageLoader() {
        // Called so the queue exists, because the ImageLoader below reads the field directly
        // rather than through the getter.
        getRequestQueue();

        if(m_volleyImageLoader == null) {
            m_volleyImageLoader = new ImageLoader(m_volleyRequestQueue, new LruBitmapCache());
        }
        return m_volleyImageLoader;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration starts first; m_web must exist before getIpPort is called below.
        onGCM(this);
        m_dbManager = new DBManager(this);

        m_web = new Net(this, URL);
        m_me = UserInfo.load(this);
        xmppConnect = false;

        // The XMPP endpoint is created once the server address has been fetched
        m_web.getIpPort(this, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // For example, an Ip of "chat.host" gives the conference service
                // "conference.chat.host".
                Net.GetIpProt w_result = (Net.GetIpProt)p_result;
                XMPP_SERVER_IP = w_result.Ip;
                XMPP_SERVER_PORT = w_result.Port;
                XMPP_CONFERENCE_SERVICE = "conference."+XMPP_SERVER_IP;
                xmppConect();
            }
            @Override
            public void onFailure(int ErrCode, String p_strErrorMsg) {
                // This path only logs the error, so no endpoint is created and xmppConnect stays
                // false.
                Log.e("ApplicationInfo", "ErrCode : " + ErrCode + "\nErrMsg : " + p_strErrorMsg);
            }
        });
    }

    private void xmppConect(){
        m_xmppEndPoint = new XmppEndPoint(this, XMPP_SERVER_IP, XMPP_SERVER_PORT, XMPP_CONFERENCE_SERVICE);
        xmppConnect = true;
    }

    /**
     * Exceptions from the device or manifest checks are caught here, so onCreate still continues.
     * An empty stored id starts registration, and its result arrives asynchronously in
     * GCMIntentService.onRegistered.
     */
    private void onGCM(Context context) {
        try {
            // 디바이스간의 호환성 테스트
            GCMRegistrar.checkDevice(context);
            // Manifest 설정에 대한 테스트
            GCMRegistrar.checkManifest(context);
            // RegID 얻기
            m_gsmToken = GCMRegistrar.getRegistrationId(context);
            if (m_gsmToken == null || "".equals(m_gsmToken)) {
                GCMRegistrar.register(context, GCMIntentService.GCM_PROJECT_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both notification kinds in GCMIntentService post under this one id, so a single cancel
     * removes whichever is showing.
     */
    public void clearNotification() {
        NotificationManager w_nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        w_nm.cancel(GCMIntentService.GCM_NOTIFICATION_ID);
    }
}
