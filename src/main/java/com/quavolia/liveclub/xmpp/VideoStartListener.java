/*
 * One callback with sender, content and send time; XmppEndPointService implements it.
 */
package com.quavolia.liveclub.xmpp;

import com.quavolia.liveclub.data.UserInfo;

public interface VideoStartListener {

    void onVideoStartMessage(UserInfo p_UserInfo, String p_Content, Long p_SendTime);
}
