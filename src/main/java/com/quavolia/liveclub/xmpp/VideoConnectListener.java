/*
 * Two callbacks, each taking a sender UserInfo, content string and boxed send time.
 */
package com.quavolia.liveclub.xmpp;

import com.quavolia.liveclub.data.UserInfo;

public interface VideoConnectListener {

    void onVideoConnMessage(UserInfo p_UserInfo, String p_Content, Long p_SendTime);
    void onVideoConnOkMessage(UserInfo p_UserInfo, String p_Content, Long p_SendTime);
}
