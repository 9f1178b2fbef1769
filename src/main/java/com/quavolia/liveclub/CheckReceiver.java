package com.quavolia.liveclub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.quavolia.liveclub.xmpp.ReferrerReceiver;

public class CheckReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReferrerReceiver w_ReferrerReceiver = new ReferrerReceiver();
        w_ReferrerReceiver.onReceive(context, intent);
        IgawReceiver w_IgawReceiver = new IgawReceiver();
        w_IgawReceiver.onReceive(context, intent);
    }

}
