/*
 * Runs under Robolectric to check that constructing the player registers a connectivity-change
 * receiver, that the static queries map the active network to the expected number and name, that
 * each broadcast forwards both to the engine, and that destroy stops this. Each test gets a new
 * player in start, which stop destroys. Network conditions are set on the shadow
 * ConnectivityManager before each query or broadcast.
 */
package org.egret.runtime.component.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.egret.runtime.core.AndroidNativePlayer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateListenerTest {

    private Application app;
    private AndroidNativePlayer player;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        player = new AndroidNativePlayer(app);
    }

    @After
    public void stop() {
        player.destroy(app);
    }

    /**
     * Sets the network the listener sees as active; a negative type means there is no active
     * network, so null is set instead of a NetworkInfo.
     */
    private void setNetwork(int type, boolean available, NetworkInfo.State state) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                null, type, 0, available, state));
    }

    private List<String> eventsAfterChange() {
        ShadowLog.clear();
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Broadcast receivers run on the main looper, so without idling it the receiver would not
        // have run and the list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // Only engine events are kept; any other line under the same tag is dropped by the prefix
        // filter.
        return ShadowLog.getLogsForTag("EgretNative").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("J: JNIShell")).collect(Collectors.toList());
    }

    @Test
    public void startRegistersListenerForConnectivityChanges() {
        assertSame(player, AndroidNativePlayer.getInstance());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
    }

    @Test
    public void networkStateIsANumberByType() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.CONNECTED);
        assertEquals(2, NetworkStateListener.networkState());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true, NetworkInfo.State.CONNECTED);
        assertEquals(1, NetworkStateListener.networkState());
        setNetwork(ConnectivityManager.TYPE_ETHERNET, true, NetworkInfo.State.CONNECTED);
        // Ethernet is connected yet maps to -1, the value the state also takes after destroy, so
        // -1 alone does not tell those cases apart.
        assertEquals(-1, NetworkStateListener.networkState());
        setNetwork(ConnectivityManager.TYPE_WIFI, false, NetworkInfo.State.DISCONNECTED);
        assertEquals(0, NetworkStateListener.networkState());
        setNetwork(-1, false, null);
        assertEquals(0, NetworkStateListener.networkState());
    }

    @Test
    public void networkStateStrNamesConnectedNetworks() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.CONNECTED);
        assertEquals("wifi", NetworkStateListener.networkStateStr());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true, NetworkInfo.State.CONNECTED);
        assertEquals("unknown", NetworkStateListener.networkStateStr());
        setNetwork(ConnectivityManager.TYPE_ETHERNET, true, NetworkInfo.State.CONNECTED);
        assertEquals("unknown", NetworkStateListener.networkStateStr());
        // The network is still reported as available, but its DISCONNECTED state is enough for the
        // name to become none.
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.DISCONNECTED);
        assertEquals("none", NetworkStateListener.networkStateStr());
        setNetwork(-1, false, null);
        assertEquals("none", NetworkStateListener.networkStateStr());
    }

    @Test
    public void eachChangeSendsTheStateToTheEngine() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.CONNECTED);
        // The event carries the number and the name together: type 2 and data wifi for a connected
        // Wi-Fi network.
        assertEquals(List.of("J: JNIShell: sendEvent 2 wifi"), eventsAfterChange());
    }

    @Test
    public void destroyStopsEventsAndForgetsTheState() {
        setNetwork(ConnectivityManager.TYPE_WIFI, true, NetworkInfo.State.CONNECTED);
        player.destroy(app);
        assertEquals(List.of(), eventsAfterChange());
        // Wi-Fi is still set as connected, yet the queries report -1 and none, so after destroy
        // they no longer follow the live network.
        assertEquals(-1, NetworkStateListener.networkState());
        assertEquals("none", NetworkStateListener.networkStateStr());
        // A repeated destroy must not throw, since stop calls it once more after this test.
        player.destroy(app);
    }
}
