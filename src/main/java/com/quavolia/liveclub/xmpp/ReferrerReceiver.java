/*
 * Reads the "referrer" extra of the install referrer broadcast, splits it into class, numeric id
 * and code on "#", and stores the three parts on the application object. Broadcasts with any other
 * action are ignored.
 */
package com.quavolia.liveclub.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavolia.liveclub.ApplicationSetting;

public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { // Referrer Parsing
        if (intent.getAction() != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            try {
                // The -1 limit keeps trailing empty fields, so "a#5#" gives three parts with an
                // empty code; parts past the third are ignored.
                String [] w_arrParams = intent.getStringExtra("referrer").split("#", -1);
                if (w_arrParams.length >= 3) {
                    String w_strReferrerClass = w_arrParams[0];
                    // A non-numeric id throws NumberFormatException before any setter runs, so
                    // nothing is stored.
                    int w_nReferrerId = Integer.parseInt(w_arrParams[1]);
                    String w_strReferrerCode = w_arrParams[2];

                    ApplicationSetting w_app = (ApplicationSetting) context.getApplicationContext();
                    w_app.setReferrerClass(w_strReferrerClass);
                    w_app.setReferrerId(w_nReferrerId);
                    w_app.setReferrerCode(w_strReferrerCode);
                }
            } catch (Exception e) {
                // Also catches the NullPointerException thrown when the extra is missing.
                e.printStackTrace();
            }
        }
    }
}
