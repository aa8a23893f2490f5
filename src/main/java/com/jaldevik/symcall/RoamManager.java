/*
 * Tracks Wi-Fi state for the calling service and steers the device toward saved networks listed in
 * a persisted SSID map. A status receiver is registered for network-state and connectivity
 * broadcasts with this object as its observer. Connections go to the service FSM at once, while a
 * disconnection is reported only after a ten-second timer that a later connection cancels.
 * scanWlan starts a scan with a one-shot receiver whose result runs tryConnectWlan, which picks
 * the strongest eligible network and switches to it. The SSID map is loaded in the constructor and
 * rewritten after each add or delete and on release, which also drops the receivers, the timer and
 * the Wi-Fi lock taken at construction.
 */
package com.jaldevik.symcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RoamManager implements IRoamManager, IWlanStatusObserver {
    /**
     * Seconds a disconnection must last before FSM_EV_WLAN_DISCONNECTED is sent; it is multiplied
     * by 1000 when scheduled, so 10 becomes 10000 ms.
     */
    private final int DISCON_TIMEOUT = 10;
    private final int CACHED_SSID_TIMEOUT_MINUTE = 60;
    /**
     * Signal level in dBm that the chosen network must exceed: -65 passes, while -70 and -75 do
     * not.
     */
    private final int RSSI_THRESHOLD = -70;

    /**
     * Maps each SSID to its stored info. Keys are the SSIDs returned by Utils.getCurSsidStr, and
     * findClosestWlan looks them up with the SSIDs from scan results.
     */
    private HashMap<String, Utils.SsidInfo> mSsidSet = null;
    private WlanStatusReceiver mWlanStatusReceiver = null;
    /**
     * Keeps register and unregister paired, so the receiver is never registered twice or
     * unregistered while not registered.
     */
    private volatile AtomicBoolean mWlanStatusReceiverReg = new AtomicBoolean(false);
    BroadcastReceiver mWifiScanReceiver = null;
    private volatile AtomicBoolean mWifiScanReceiverReg = new AtomicBoolean(false);
    public ConnectivityManager mConnManager;
    private ISymService mSymServ = null;
    private Context mContext = null;
    private WifiManager mWifiManager;
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Non-null from scheduling a disconnect report until removeDisconnectionTimer runs;
     * delayActionOnWlanDisconnected only schedules while it is null.
     */
    private Timer mDisconnectionTimer = null;

    public RoamManager(ISymService symServ, Context ctx) {
        mSymServ = symServ;
        mContext = ctx;
        mSsidSet = Utils.readSymSsidSet(ctx);

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mConnManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // High-performance lock taken here and held until release; the connect handlers retake it
        // if it is not held.
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WifiLock");
        mWifiLock.acquire();

        mWlanStatusReceiverReg.set(false);
    }

    // true means connection is on, false means no connection
    public boolean checkWlanConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnection = false;
        // On M and later, this is true only when the active default network uses Wi-Fi, so Wi-Fi
        // joined while another network is active gives false. Older releases read the Wi-Fi
        // network's own state instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities nwc = cm.getNetworkCapabilities(network);
                if(nwc != null && nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    isConnection = true;
                }
            }
        } else {
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnection = wifiInfo.isConnected();
        }

        return isConnection;
    }

    /**
     * The flag makes repeated calls register only one receiver.
     */
    public void registerWlanStatusReceiver() {
        if (!mWlanStatusReceiverReg.get()) {
            Utils.logwtf("RoamManager: register wifi receiver");
            mWlanStatusReceiver = new WlanStatusReceiver(this, mWifiManager);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mWlanStatusReceiver, filter);
            mWlanStatusReceiverReg.set(true);
        }
    }
    private void deregisterWlanStatusReceiver() {
        if (mWlanStatusReceiverReg.get()) {
            mContext.unregisterReceiver(mWlanStatusReceiver);
            mWlanStatusReceiverReg.set(false);
        }
    }

    /**
     * One-shot: the receiver unregisters itself on its first broadcast, before handling it, so
     * each registration triggers at most one connection attempt.
     */
    private void registerWifiScanReceiver() {
        Utils.logwtf("registerWifiScanReceiver");
        if (!mWifiScanReceiverReg.get()) {
            mWifiScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    deregisterWifiScanReceiver();
                    if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                        onWlanScanResultAction();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            mContext.registerReceiver(mWifiScanReceiver, filter);
            mWifiScanReceiverReg.set(true);
        }
    }
    private void deregisterWifiScanReceiver() {
        Utils.logwtf("deregisterWifiScanReceiver");
        if (mWifiScanReceiverReg.get()) {
            mContext.unregisterReceiver(mWifiScanReceiver);
            mWifiScanReceiverReg.set(false);
        }
    }

    @Override
    public void release() {
        deregisterWlanStatusReceiver();
        deregisterWifiScanReceiver();
        removeDisconnectionTimer();

        Utils.writeSymSsidSet(mContext, mSsidSet);
        mSsidSet.clear();

        mWifiLock.release();
    }

    public void onWlanScanResultAction() {
        Utils.logwtf("onWlanScanResultAction");
        tryConnectWlan();
    }

    /**
     * Cancels any pending disconnect report, so a drop shorter than DISCON_TIMEOUT never reaches
     * the FSM. It then retakes the lock if needed and forwards the connection with its SSID.
     */
    public synchronized void onWlanConnectedAction(String ssid) {
        Utils.logwtf("RoamManager: wlan Connected Action");
        removeDisconnectionTimer();

        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        mSymServ.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_WLAN_CONNECTED, ssid, false);
    }

    /**
     * A switch to another SSID is handled like a fresh connection and sends the same FSM event
     * with the new SSID.
     */
    public synchronized void onWlanConnectSsidChangedAction(String ssid) {
        Utils.logwtf("RoamManager: wlan connect ssid changed Action");
        removeDisconnectionTimer();

        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        mSymServ.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_WLAN_CONNECTED, ssid, false);
    }

    /**
     * The FSM is not told directly; the report is deferred so that a quick reconnect can cancel
     * it.
     */
    public synchronized void onWlanDisconnectedAction() {
        Utils.logwtf("RoamManager: wlan Disconnected Action date = " + System.currentTimeMillis());
        delayActionOnWlanDisconnected(DISCON_TIMEOUT);
    }

    /**
     * Further disconnects before removeDisconnectionTimer runs neither restart nor extend the
     * delay. With drops at t=0 and t=4 s, the event still fires at t=10 s. The timer runs on a
     * daemon thread.
     */
    private void delayActionOnWlanDisconnected(int delayTime) {
        if (mDisconnectionTimer == null) {
            mDisconnectionTimer = new Timer(true);

            mDisconnectionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Utils.logwtf("RoamManager: mDisconnectionTimer.schedule date = " + System.currentTimeMillis());
                    if (mSymServ != null) {
                        mSymServ.giveFsmEvent(SymFsm.FsmEvent.FSM_EV_WLAN_DISCONNECTED);
                    }
                }
            }, delayTime * 1000);
        }
    }

    /**
     * Cancelling the Timer discards its task if that task has not run yet. Nulling the field lets
     * the next disconnect schedule a new report.
     */
    private void removeDisconnectionTimer() {
        if (mDisconnectionTimer != null) {
            mDisconnectionTimer.cancel();
            Utils.logwtf("removeDisconnectionTimer date = " + System.currentTimeMillis());

            mDisconnectionTimer = null;
        }
    }

    /**
     * Records the connected SSID with the given info and the current time, replacing any earlier
     * entry, then persists the whole map. Nothing changes when there is no current SSID.
     */
    public void addSymSsid(String pbxNetworkInfo) {
        String curSsid = Utils.getCurSsidStr(mWifiManager);
        Utils.logwtf("addSymSsid : " + curSsid);
        if (curSsid == null || curSsid.isEmpty()) {
           return;
        }

        mSsidSet.remove(curSsid);

        Utils.SsidInfo ssidInfo = new Utils.SsidInfo(pbxNetworkInfo, new Date(System.currentTimeMillis()));
        mSsidSet.put(curSsid, ssidInfo);
        Utils.writeSymSsidSet(mContext, mSsidSet);
    }

    /**
     * Persists only when an entry was actually removed, so an unknown SSID causes no write.
     */
    public void delSymSsid(){
        String curSsid = Utils.getCurSsidStr(mWifiManager);
        Utils.logwtf("delSymSsid : " + curSsid);
        if (curSsid == null || curSsid.isEmpty()) {
            return;
        }

        if (mSsidSet.containsKey(curSsid)) {
            mSsidSet.remove(curSsid);
            Utils.writeSymSsidSet(mContext, mSsidSet);
        }
    }

    /**
     * Runs after scan results arrive and does nothing when no network qualifies.
     */
    public void tryConnectWlan() {
        String ssid = findClosestWlan();
        if (ssid != null) {
            connectWlan(ssid);
        }
    }

    @Override
    public void scanWlan() {
        Utils.logwtf("scan wlan ... ");
        if (mWifiManager != null) {
            registerWifiScanReceiver();
            // Results arrive asynchronously through the receiver registered just before;
            // registering first keeps the broadcast from being missed.
            mWifiManager.startScan();
        }
    }

    public boolean isValidSymSsid(String ssid) {
        if (ssid == null) {
            return false;
        }

        if (mSsidSet.containsKey(ssid)) {
            Utils.logwtf("is valid sym ssid");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the current link, then enables the chosen network with disableOthers set to true, then
     * reconnects. It returns false when there is no saved config or when either step fails.
     */
    private boolean connectWlan(String ssid) {
        Utils.logwtf("connect wlan : ssid = " + ssid);
        WifiConfiguration configuration = getWifiConfBySSID(ssid);
        if (configuration != null) {
            Utils.logwtf("ssid:" + configuration.SSID);
            int netId = configuration.networkId;
            mWifiManager.disconnect();
            boolean bRet = mWifiManager.enableNetwork(netId, true);
            if (!bRet) {
                Utils.logwtf("failed to enableNetwork netId=" + netId);
                return false;
            }

            bRet = mWifiManager.reconnect();
            if (!bRet) {
                Utils.logwtf("failed to reconnect netId=" + netId);
                return false;
            } else {
                Utils.logwtf("reconnect netId=" + netId);
            }

            return true;
        }
        return false;
    }

    /**
     * Saved configs hold SSIDs in double quotes, so "Lab" matches conf.SSID "\"Lab\"". Only
     * configs with a non-null preSharedKey are returned.
     */
    private WifiConfiguration getWifiConfBySSID(String ssid) {
        List<WifiConfiguration> wifiList = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration conf : wifiList) {
            if (conf.SSID != null && conf.SSID.equals("\"" + ssid + "\"")) {
                if (conf.preSharedKey != null) {
                    return conf;
                }
            }
        }
        return null;
    }

    /**
     * A candidate needs a non-empty SSID, a matching saved config and an entry in mSsidSet. The
     * strongest level wins, and ties keep the earlier result. For example, candidates at -66 and
     * -58 return the -58 one, while a best level of -72 returns null.
     */
    private String findClosestWlan() {
        String ssid = null;
        int maxRssi = 0;
        boolean bFirst = true;
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        if (scanResults == null) {
            return null;
        }

        int size = scanResults.size();
        for (int i = 0; i < size; i++) {
            ScanResult scanRet = scanResults.get(i);
            if (scanRet.SSID == null || scanRet.SSID.isEmpty()) {
                continue;
            }

            if (getWifiConfBySSID(scanRet.SSID) != null) {
                if (mSsidSet.containsKey(scanRet.SSID)) {
                    Utils.logwtf("found wlan ssid:" + scanRet.SSID + " rssi:" + scanRet.level);
                    if (bFirst) {
                        ssid = scanRet.SSID;
                        maxRssi = scanRet.level;
                        bFirst = false;
                    } else if (maxRssi < scanRet.level) {
                        ssid = scanRet.SSID;
                        maxRssi = scanRet.level;
                    }
                }
            }
        }
        Utils.logwtf("selected ssid:" + ssid + " rssi:" + maxRssi);

        // With no candidate, ssid stays null, so null comes back even though maxRssi keeps its
        // starting 0.
        if (maxRssi > RSSI_THRESHOLD) {
            return ssid;
        } else {
            return null;
        }
    }

    public String getCurSsid() {
        return Utils.getCurSsidStr(mWifiManager);
    }

    @Override
    public String getSymPbxIpBySsid(String ssid) {
        if (mSsidSet.containsKey(ssid)) {
            return mSsidSet.get(ssid).symPbxIp;
        }
        return null;
    }
}
