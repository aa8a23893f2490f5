package com.jaldevik.symcall;

/**
 * 漫游管理器接口
 */
interface IRoamManager {

    /**
     * 注册WLAN状态接收器
     */
    void registerWlanStatusReceiver();

    /**
     * 检查WLAN连接状态
     *
     * @return true,已连接；false,未连接
     */
    boolean checkWlanConnection();

    /**
     * 扫描WLAN网络
     */
    void scanWlan();

    /**
     * 尝试连接WLAN网络
     */
    void tryConnectWlan();

    /**
     * 获取当前连接WLAN SSID
     *
     * @return 当前连接WLAN
     */
    String getCurSsid();

    /**
     * 添加WLAN网络
     *
     * @param ssid WLAN网络SSID
     */
    void addSymSsid(String ssid);

    /**
     * 删除WLAN网络
     */
    void delSymSsid();

    /**
     * 判断是否为有效的Sym WLAN网络
     *
     * @param ssid WLAN网络SSID
     * @return true 有效 false 无效
     */
    boolean isValidSymSsid(String ssid);

    /**
     * 根据SSID，获取对应的PBX IP地址
     *
     * @param ssid WLAN网络SSID
     * @return PBX IP地址
     */
    String getSymPbxIpBySsid(String ssid);

    /**
     * 释放漫游管理器的资源
     */
    void release();
}
