package com.jaldevik.symcall;

/**
 * Receives WLAN connect, disconnect and SSID-change events; connect and SSID-change carry an SSID.
 */
interface IWlanStatusObserver {
    /**
     * WLAN连接上的事件
     *
     * @param ssid WLAN网络SSID
     */
    void onWlanConnectedAction(String ssid);

    /**
     * WLAN未连接上的事件
     */
    void onWlanDisconnectedAction();

    /**
     * WLAN连接的SSID改变时的事件
     *
     * @param ssidStr WLAN网络SSID
     */
    void onWlanConnectSsidChangedAction(String ssidStr);
}
