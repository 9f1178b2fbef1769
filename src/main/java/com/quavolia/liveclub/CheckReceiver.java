/*
 * Passes each broadcast it gets to two receivers, ReferrerReceiver first and then IgawReceiver,
 * creating a new instance of each on every call.
 */
package com.quavolia.liveclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.quavolia.liveclub.xmpp.ReferrerReceiver;

public class CheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new ReferrerReceiver().onReceive(context, intent);
        new IgawReceiver().onReceive(context, intent);
    }

}
