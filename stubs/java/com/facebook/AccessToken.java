// Stands in for the Facebook SDK's AccessToken. Nothing signs in here: the current token is whatever a
// caller sets with setCurrentAccessToken, and a change is reported to the started AccessTokenTrackers.
package com.facebook;

public final class AccessToken {
    private static AccessToken s_current;

    private final String m_strToken;
    private final String m_strUserId;

    public AccessToken(String accessToken, String userId) {
        m_strToken = accessToken;
        m_strUserId = userId;
    }

    public String getToken() {
        return m_strToken;
    }

    public String getUserId() {
        return m_strUserId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return s_current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken w_old;
        synchronized (AccessToken.class) {
            w_old = s_current;
            s_current = accessToken;
        }
        if (w_old != accessToken) {
            AccessTokenTracker.notifyChanged(w_old, accessToken);
        }
    }
}
