/*
 * Callback for each new message as a MsgListInfo; XmppEndPointService implements it.
 */
package com.quavolia.liveclub.xmpp;

import com.quavolia.liveclub.data.MsgListInfo;

public interface MessagListener {
    void onNewMessage(MsgListInfo p_MsgListInfo);
}
