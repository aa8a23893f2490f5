/*
 * Robolectric tests of how the app reacts to WLAN changes. Each test raises a change by switching
 * the shadow Wi-Fi connection with AppRun.joinWlan and sending a WifiManager or
 * ConnectivityManager broadcast that carries a shadow NetworkInfo. It then checks the result
 * through the service's SymFsm state, the status text, the notification, the stored SSID set or
 * the shadow WifiManager's last enabled network. Most tests begin from startReady, and tearDown
 * stops the shared AppRun after each one. The scan tests seed known SSIDs and configured networks
 * and join an unknown SSID, then feed scan results once a scan receiver exists. The last test
 * calls WlanStatusReceiver.onReceive directly, with no service running.
 */
package com.jaldevik.symcall;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WlanTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own AppRun, and
     * tearDown stops it.
     */
    private final AppRun run = new AppRun();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a run that was started never reaches the next
        // test.
        run.stop();
    }

    /**
     * The NetworkInfo has type TYPE_WIFI, subtype 0 and available true. The detailed state is
     * CONNECTED only for CONNECTED; any other state, CONNECTING for example, gets DISCONNECTED as
     * its detail.
     */
    private static Intent networkState(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        return intent;
    }

    private static void broadcast(Intent intent) {
        AppRun.app().sendBroadcast(intent);
        AppRun.idle();
    }

    private void startReady() throws Exception {
        // The WLAN is joined before launch, so the app starts already on Office with a PBX to
        // register to.
        AppRun.joinWlan("Office");
        run.loggedIn("1001", "pass1001").launch().awaitReady();
    }

    private static WifiManager wifi() {
        return (WifiManager) AppRun.app().getSystemService(Context.WIFI_SERVICE);
    }

    @Test
    public void longDropDisconnectsAndReconnectRegistersAgain() throws Exception {
        startReady();
        broadcast(networkState(NetworkInfo.State.DISCONNECTED));
        // The long-drop case: no CONNECTED follows, so this waits (limit 15) until the FSM leaves
        // SIP_READY for WLAN_DISCONNECTED.
        AppRun.waitFor("WLAN_DISCONNECTED", 15, () -> run.service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_WLAN_DISCONNECTED);
        String disconnected = run.activity.getString(R.string.wlan_disconnected);
        AppRun.waitFor("the status", 5, () -> run.status().equals(disconnected));
        NotificationManager nm = (NotificationManager) AppRun.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Finds the notification posted with id 800 and checks that its EXTRA_TEXT is the same
        // wlan_disconnected string the status shows.
        assertEquals(disconnected, shadowOf(nm).getNotification(800).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        broadcast(networkState(NetworkInfo.State.CONNECTED));
        AppRun.waitFor("SIP_READY again", 20, () -> run.service.getSymFsmState() == SymFsm.FsmState.FSM_STATE_SIP_READY);
    }

    @Test
    public void shortDropIsNotReported() throws Exception {
        startReady();
        broadcast(networkState(NetworkInfo.State.DISCONNECTED));
        // This drop lasts about 2000 ms before CONNECTED arrives, then the test sleeps 10000 ms.
        // The FSM must still be SIP_READY, so the drop never shows as WLAN_DISCONNECTED.
        Thread.sleep(2000);
        broadcast(networkState(NetworkInfo.State.CONNECTED));
        Thread.sleep(10000);
        AppRun.idle();
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
    }

    @Test
    public void ssidChangeRunsDiscoveryAgain() throws Exception {
        startReady();
        // joinWlan only changes the shadow connection; the app learns of Lab from the CONNECTED
        // broadcast that follows.
        AppRun.joinWlan("Lab");
        broadcast(networkState(NetworkInfo.State.CONNECTED));
        // Lab shows up in the stored SSID set only once discovery has found a PBX there. The FSM
        // must then be SIP_READY again.
        AppRun.waitFor("the new SSID's PBX", 20, () -> Utils.readSymSsidSet(run.activity).containsKey("Lab"));
        assertEquals(SymFsm.FsmState.FSM_STATE_SIP_READY, run.service.getSymFsmState());
    }

    /**
     * No PBX answers on the unknown SSID Guest, so the service scans; the scan result joins the
     * strongest configured SSID with a known PBX, if it is above -70 dBm.
     */
    private Integer joinedAfterScan(ScanResult... results) throws Exception {
        // Office and Lab both map to the test PBX. Cafe gets no entry, so it is configured but has
        // no known PBX.
        HashMap<String, Utils.SsidInfo> known = new HashMap<>();
        known.put("Office", new Utils.SsidInfo(AppRun.PBX_ADDRESS, new Date()));
        known.put("Lab", new Utils.SsidInfo(AppRun.PBX_ADDRESS, new Date()));
        Utils.writeSymSsidSet(AppRun.app(), known);
        for (String ssid : Arrays.asList("Office", "Lab", "Cafe")) {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration keeps SSIDs in double quotes; networkId compares against the same
            // quoted form.
            config.SSID = "\"" + ssid + "\"";
            config.preSharedKey = "\"secret\"";
            wifi().addNetwork(config);
        }
        // Guest is neither in the known map nor configured, so discovery has nothing to find.
        AppRun.joinWlan("Guest");
        run.startService().launch();
        Intent scanned = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Results are broadcast only after a receiver for SCAN_RESULTS_AVAILABLE is registered; a
        // broadcast sent earlier would reach nobody and nothing would be joined.
        AppRun.waitFor("the scan after the failed discovery", 15, () -> !shadowOf(AppRun.app()).getReceiversForIntent(scanned).isEmpty());

        List<ScanResult> scan = new ArrayList<>(Arrays.asList(results));
        // The results are set before the broadcast so that a receiver reading the shadow's scan
        // results sees them.
        shadowOf(wifi()).setScanResults(scan);
        broadcast(scanned);
        // Gives the network id from the last enableNetwork call, or null if no network was
        // enabled.
        return shadowOf(wifi()).getLastEnabledNetwork() == null ? null : shadowOf(wifi()).getLastEnabledNetwork().first;
    }

    private static int networkId(String ssid) {
        // Returns -1 when no configured network has that SSID.
        for (WifiConfiguration config : wifi().getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config.networkId;
            }
        }
        return -1;
    }

    @Test
    public void failedDiscoveryScansAndJoinsStrongestKnownSsid() throws Exception {
        // Cafe at -40 is the strongest but has no known PBX. Office at -75 is below -70. Lab at
        // -60 is known and above the limit, so Lab is the expected join.
        Integer joined = joinedAfterScan(ShadowScanResult.newInstance("Office", "00:00:00:00:00:01", "", -75, 2412),
                ShadowScanResult.newInstance("Lab", "00:00:00:00:00:02", "", -60, 2437),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:03", "", -40, 2462));
        assertEquals(Integer.valueOf(networkId("Lab")), joined);
    }

    @Test
    public void knownSsidAtThresholdIsNotJoined() throws Exception {
        // Exactly -70 gives no join, so the limit is strict: only a signal above -70 dBm
        // qualifies.
        assertNull(joinedAfterScan(ShadowScanResult.newInstance("Lab", "00:00:00:00:00:02", "", -70, 2437)));
    }

    @Test
    public void connectivityBroadcastInIgnoreWindowIsDropped() {
        AppRun.joinWlan("Office");
        List<String> events = new ArrayList<>();
        WlanStatusReceiver receiver = new WlanStatusReceiver(new IWlanStatusObserver() {
            @Override
            public void onWlanConnectedAction(String ssid) {
                events.add("connected " + ssid);
            }

            @Override
            public void onWlanDisconnectedAction() {
                events.add("disconnected");
            }

            @Override
            public void onWlanConnectSsidChangedAction(String ssid) {
                events.add("changed " + ssid);
            }
        }, wifi());
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivity.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The NETWORK_STATE_CHANGED CONNECTED on Office gives the first event, "connected Office".
        receiver.onReceive(AppRun.app(), networkState(NetworkInfo.State.CONNECTED));
        // The expected list shows that this CONNECTIVITY_ACTION, on the SSID just reported, adds
        // no event.
        receiver.onReceive(AppRun.app(), connectivity);
        AppRun.joinWlan("Lab");
        // The same intent after the switch to Lab gives only "changed Lab", not a new connect
        // event.
        receiver.onReceive(AppRun.app(), connectivity);
        assertEquals(Arrays.asList("connected Office", "changed Lab"), events);
    }
}
