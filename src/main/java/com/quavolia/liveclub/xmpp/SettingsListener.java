/*
 * Three no-argument callbacks: sound, vibration and video settings.
 */
package com.quavolia.liveclub.xmpp;

public interface SettingsListener {

    void onSettingsSound();
    void onSettingsVibration();
    void onSettingsVideo();
}
