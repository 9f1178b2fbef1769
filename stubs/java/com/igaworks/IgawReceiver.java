// Stands in for the IGAWorks tracking SDK's IgawReceiver: records the install referrer in the log instead of
// sending it to the tracking server.
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IgawReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            Log.i("IgawReceiver", "install referrer: " + intent.getStringExtra("referrer"));
        }
    }
}
