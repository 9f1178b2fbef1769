// Stands in for the Facebook SDK's ProfileTracker: tracks from construction until stopTracking(), and hears
// of each change of the current Profile on the main thread, as the SDK's broadcast delivers it.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public abstract class ProfileTracker {
    private static final ArrayList<ProfileTracker> s_trackers = new ArrayList<ProfileTracker>();

    /**
     * Unlike the SDK, this does not check that FacebookSdk is initialised; the SDK's tracker
     * throws before sdkInitialize.
     */
    public ProfileTracker() {
        synchronized (s_trackers) {
            s_trackers.add(this);
        }
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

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

    static void notifyChanged(final Profile p_old, final Profile p_current) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProfileTracker> w_trackers;
                synchronized (s_trackers) {
                    w_trackers = new ArrayList<ProfileTracker>(s_trackers);
                }
                for (ProfileTracker w_tracker : w_trackers) {
                    w_tracker.onCurrentProfileChanged(p_old, p_current);
                }
            }
        });
    }
}
