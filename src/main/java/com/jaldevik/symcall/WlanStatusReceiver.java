/*
 * Turns Wi-Fi network-state and connectivity broadcasts into three observer callbacks: connected
 * to the same SSID as before, connected to a different SSID, and disconnected. mPrevSsid, seeded
 * from the current connection in the constructor, decides between the first two.
 * mNetworkInfoStateConnectTime records the last network-state CONNECTED, so a connectivity
 * broadcast for the same SSID within IGNORE_CONNECT_TIMEOUT seconds of it does not notify a second
 * time.
 */
package com.jaldevik.symcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WlanStatusReceiver extends BroadcastReceiver {
    private IWlanStatusObserver mObserver = null;
    /**
     * Window in seconds, compared against whole seconds since the last network-state CONNECTED.
     */
    private final int IGNORE_CONNECT_TIMEOUT = 10; //sec
    private WifiManager mWifiManager;
    private String mPrevSsid;
    private Long mNetworkInfoStateConnectTime;
    
    /**
     * Seeding the time here means same-SSID connectivity broadcasts in the first 10 seconds after
     * construction are also suppressed.
     */
    public WlanStatusReceiver(IWlanStatusObserver observer, WifiManager wifiManager) {
        mObserver = observer;
        mWifiManager = wifiManager;
        mPrevSsid = Utils.getCurSsidStr(mWifiManager);
        // get current time
        mNetworkInfoStateConnectTime = System.currentTimeMillis();
    }
    
    /**
     * Actions other than these two are ignored.
     */
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        if (strAction.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Utils.logd("NETWORK_STATE_CHANGED_ACTION: ");
            checkNetworkInfoState(intent);
        } else if (strAction.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Utils.logd("CONNECTIVITY_CHANGE: " );
            checkConnectivityState(context, intent);
        }
    }
    
    private void checkNetworkInfoState(Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        NetworkInfo.State state = info.getState();
        
        if (state == NetworkInfo.State.CONNECTED) {
            String curSsid = Utils.getCurSsidStr(mWifiManager);
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss",Locale.getDefault());
            Utils.logwtf("###### WLAN connect ###### SSID = " + curSsid + " date = "
                + formatter.format(new Date()));
            // When either SSID is null the event is dropped without updating mPrevSsid or the
            // connect time, so a receiver created while the SSID was null keeps returning here.
            if (curSsid == null || mPrevSsid == null) {
                return;
            }

            mNetworkInfoStateConnectTime = System.currentTimeMillis();

            if (curSsid.equals(mPrevSsid)) {
                mObserver.onWlanConnectedAction(curSsid);
            } else {
                /* SSID switching*/
                mObserver.onWlanConnectSsidChangedAction(curSsid);
            }

            mPrevSsid = curSsid;
        } else if (state == NetworkInfo.State.CONNECTING) {
            Utils.logd("CONNECTING time:" + System.currentTimeMillis());
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            Utils.logwtf("DISCONNECTED time:" + System.currentTimeMillis());
            mObserver.onWlanDisconnectedAction();
        }
    }
    
    /**
     * Acts only when the broadcast's network info is Wi-Fi and CONNECTED and the active network is
     * also Wi-Fi.
     */
    private void checkConnectivityState(Context context, Intent intent) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        ConnectivityManager connManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninfo = connManager.getActiveNetworkInfo();

        if (ninfo != null && info.getType() == ConnectivityManager.TYPE_WIFI
            && info.getState() == NetworkInfo.State.CONNECTED && ninfo.getType()
            == ConnectivityManager.TYPE_WIFI) {
            String curSsid = Utils.getCurSsidStr(mWifiManager);
            // Whole seconds since the last network-state CONNECTED. Example: that event at 0 s and
            // this broadcast at 4 s gives 4, not above 10, so a same-SSID connect is not reported
            // again; at 15 s it is reported.
            Long connectTimeDiff = (System.currentTimeMillis() - mNetworkInfoStateConnectTime) / 1000;
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss",Locale.getDefault());
            Utils.logwtf("###### WLAN connect CONNECTIVITY ###### SSID = " + curSsid
                + " timeDiff = " + connectTimeDiff + " date = " + formatter.format(new Date()));
            if (curSsid == null || mPrevSsid == null) {
                return;
            }
            
            // An SSID change is reported whatever the elapsed time; this path never resets
            // mNetworkInfoStateConnectTime.
            if (!curSsid.equals(mPrevSsid)) {
                /* SSID switching*/
                mObserver.onWlanConnectSsidChangedAction(curSsid);
            } else if (curSsid.equals(mPrevSsid) && (connectTimeDiff > IGNORE_CONNECT_TIMEOUT)) {
                /* Notify Wlan Connect Event to observer */
                mObserver.onWlanConnectedAction(curSsid);
            }

            mPrevSsid = curSsid;
        }
    }
}
