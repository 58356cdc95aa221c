/*
 * Keeps the latest player in a static field and ties a network listener to it: construction
 * creates the listener and attaches its callback, and destroy unregisters it.
 */
package org.egret.runtime.core;

import android.content.Context;

import org.egret.runtime.component.device.NetworkStateListener;

public class AndroidNativePlayer {

    /**
     * Each construction replaces this; it stays null until the first one.
     */
    private static AndroidNativePlayer instance = null;
    private NetworkStateListener networkStateListener;

    public AndroidNativePlayer(Context context) {
        instance = this;
        networkStateListener = new NetworkStateListener(this, context);
        networkStateListener.attachCallback();
    }

    public static AndroidNativePlayer getInstance() {
        return instance;
    }

    public void destroy(Context context) {
        networkStateListener.unregister(context);
    }
}
