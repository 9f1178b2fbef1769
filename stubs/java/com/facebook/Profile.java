// Stands in for the Facebook SDK's Profile. The Graph API is not rebuilt: the current profile is whatever a
// caller sets with setCurrentProfile, and fetching it for the current token makes one from the token's user id.
package com.facebook;

import java.util.Objects;

public final class Profile {
    private static Profile s_current;

    private final String m_strId;
    private final String m_strName;

    public Profile(String id, String name) {
        m_strId = id;
        m_strName = name;
    }

    public String getId() {
        return m_strId;
    }

    public static synchronized Profile getCurrentProfile() {
        return s_current;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile w_old;
        synchronized (Profile.class) {
            w_old = s_current;
            s_current = profile;
        }
        if (!Objects.equals(w_old, profile)) {
            ProfileTracker.notifyChanged(w_old, profile);
        }
    }

    public static void fetchProfileForCurrentAccessToken() {
        AccessToken w_token = AccessToken.getCurrentAccessToken();
        if (w_token == null) {
            setCurrentProfile(null);
            return;
        }
        Profile w_current = getCurrentProfile();
        if (w_current == null || !w_token.getUserId().equals(w_current.getId())) {
            setCurrentProfile(new Profile(w_token.getUserId(), null));
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Profile)) {
            return false;
        }
        Profile w_other = (Profile) other;
        return Objects.equals(m_strId, w_other.m_strId) && Objects.equals(m_strName, w_other.m_strName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_strId, m_strName);
    }
}
