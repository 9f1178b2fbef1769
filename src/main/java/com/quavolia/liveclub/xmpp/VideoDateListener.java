/*
 * One callback taking a sender UserInfo, content string and boxed send time.
 */
package com.quavolia.liveclub.xmpp;

import com.quavolia.liveclub.data.UserInfo;

public interface VideoDateListener {

    void onVideoDateMessage(UserInfo p_UserInfo, String p_Content, Long p_SendTime);
}
