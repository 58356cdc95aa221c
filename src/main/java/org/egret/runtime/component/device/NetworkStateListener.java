/*
 * Tracks device connectivity for the native player. Constructing a listener registers a receiver
 * for connectivity-change broadcasts and caches a ConnectivityManager in a static field that all
 * instances share. On each broadcast the receiver computes a state string, and once attachCallback
 * has run it forwards that string to native code through JNIShell.sendEvent with event code 2. The
 * listener holds the callback strongly and the receiver holds it only weakly, so unregister drops
 * both and stops delivery.
 */
package org.egret.runtime.component.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.egret.runtime.core.AndroidNativePlayer;
import org.egret.runtime.core.JNIShell;

public class NetworkStateListener{

    interface StateCallback {
        void onStateChanged(String state, boolean isOnline);
    }

    /**
     * Set by the first registration and cleared by any unregister, so a single unregister makes
     * the static queries report unknown for every listener.
     */
    private static ConnectivityManager connectivityManager = null;
    private NetworkChangeReceiver receiver;
    private StateCallback callback = null;
    private AndroidNativePlayer player;

    public NetworkStateListener(AndroidNativePlayer player, Context context) {
    	this.player = player;
        registerReceiver(context);
    }

    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        receiver = new NetworkChangeReceiver();
        context.registerReceiver(receiver, filter);

        // Only the first registration fetches the manager, and it uses the application context.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)
                    context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    public void unregister(Context context) {
        // With this cleared, networkState returns -1 and networkStateStr returns "none" until
        // another listener registers.
        connectivityManager = null;
        callback = null;
        // unregisterReceiver throws if the receiver is not registered; that exception is caught
        // here and printed.
        try {
			if (receiver != null) {
				receiver.callbackRef = null;
				context.unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Returns -1 if unknown, 0 if no network is available, 1 for mobile and 2 for wifi.
     */
    @SuppressWarnings("deprecation")
	public static int networkState()
    {
        NetworkInfo activeNetwork = null;

        if (connectivityManager != null) {

            try {
                activeNetwork = connectivityManager.getActiveNetworkInfo();
            } catch (SecurityException se) {
                //No ACCESS_NETWORK_STATE perm
                Log.e("EgretNative", "J: NetworkState: " + se.toString());
            }

            // A null network, including one left null after a SecurityException, yields 0 rather
            // than -1.
            if (activeNetwork != null && activeNetwork.isAvailable()) {
                Log.d("EgretNative", "J: NetworkState: Network is available");

                // Available networks of any other type fall out of the switch and reach -1, the
                // same result as a missing manager.
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        Log.d("EgretNative", "J: NetworkState: Network type is MOBILE");
                        return 1;

                    case ConnectivityManager.TYPE_WIFI:
                        Log.d("EgretNative", "J: NetworkState: Network type is WIFI");
                        return 2;
                }
            } else {
                Log.d("EgretNative", "J: NetworkState: Network is not available");
                return 0;
            }
        }

        return -1;
    }
    @SuppressWarnings("deprecation")
    public static String networkStateStr()
    {
        if (connectivityManager == null) {
        	return "none";
        }
        // Returns "none" whenever no player instance exists, even if a network is connected.
        if(AndroidNativePlayer.getInstance() == null){
        	return "none";
        }
        NetworkInfo activeNetwork = null;
        try {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        } catch (SecurityException se) {
            //No ACCESS_NETWORK_STATE perm
            Log.e("EgretNative", se.toString());
        }
        if (activeNetwork != null) {
            // Tests isConnected, whereas networkState tests isAvailable, so the two methods can
            // disagree.
            if (activeNetwork.isConnected()) {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // Mobile is reported as "unknown", like any other connected type; only
                        // wifi gets its own value.
                        return "unknown";
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";
                    default:
                        return "unknown";
                }
            }
        }
		return "none";
    }

    public void attachCallback(){
    	// Ignores isOnline and passes only the state string to native code.
    	callback = new StateCallback() {
    	    @Override
    	    public void onStateChanged(String state, boolean isOnline) {
    	    	JNIShell.sendEvent( 2, state );
    	    }
    	};
        // The callback field holds the strong reference that keeps this weak one from being
        // cleared; the receiver must still be registered here.
        receiver.callbackRef = new WeakReference<>(callback);
    }

    private static class NetworkChangeReceiver extends BroadcastReceiver {
        public WeakReference<StateCallback> callbackRef;

        @Override
        public void onReceive(Context context, Intent intent) {
            String state = networkStateStr();
            Log.i("EgretNative", "J: Network state changed to " + state);
            if (callbackRef != null && callbackRef.get() != null) {
                // isOnline is true for any state other than "none", so "unknown" counts as online.
                callbackRef.get().onStateChanged(state, !state.equals("none"));
            }
        }
    }
}
