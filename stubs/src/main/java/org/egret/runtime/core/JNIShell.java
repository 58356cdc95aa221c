// Stand-in for the native engine behind the JNI bridge, which is not rebuilt here: it logs each event.
package org.egret.runtime.core;

import android.util.Log;

public class JNIShell {

    public static void sendEvent(int type, String data) {
        Log.i("EgretNative", "J: JNIShell: sendEvent " + type + " " + data);
    }
}
