// Stands in for smack-android's SmackAndroid, which Smack 4.0.7's served artifacts lack: init(Context) loads
// Smack's configuration once for the application; the JVM's own DNS and SASL serve the connection.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid s_instance;

    private SmackAndroid() {
    }

    /**
     * The context is ignored here; smack-android's init also sets its DNS resolver and registers a
     * connectivity receiver.
     */
    public static synchronized SmackAndroid init(Context ctx) {
        if (s_instance == null) {
            SmackConfiguration.getVersion();
            s_instance = new SmackAndroid();
        }
        return s_instance;
    }
}
