// Stands in for the Facebook SDK's AccessTokenTracker: tracks from construction until stopTracking(), and
// hears of each change of the current AccessToken on the main thread, as the SDK's broadcast delivers it.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class AccessTokenTracker {
    private static final ArrayList<AccessTokenTracker> s_trackers = new ArrayList<AccessTokenTracker>();

    /**
     * Unlike the SDK, this does not check that FacebookSdk is initialised; the SDK's tracker
     * throws before sdkInitialize.
     */
    public AccessTokenTracker() {
        synchronized (s_trackers) {
            s_trackers.add(this);
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        synchronized (s_trackers) {
            s_trackers.remove(this);
        }
    }

    static void stopAll() {
        synchronized (s_trackers) {
            s_trackers.clear();
        }
    }

    static void notifyChanged(final AccessToken p_old, final AccessToken p_current) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<AccessTokenTracker> w_trackers;
                synchronized (s_trackers) {
                    w_trackers = new ArrayList<AccessTokenTracker>(s_trackers);
                }
                for (AccessTokenTracker w_tracker : w_trackers) {
                    w_tracker.onCurrentAccessTokenChanged(p_old, p_current);
                }
            }
        });
    }
}
