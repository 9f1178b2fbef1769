/*
 * A single no-argument callback interface, onEndAppMessage.
 */
package com.quavolia.liveclub.xmpp;

public interface EndAppListener {
    void onEndAppMessage();
}
