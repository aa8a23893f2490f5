package com.jaldevik.symcall;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Sym SIP管理器接口
 */
interface ISymSipManager {

    /**
     * 初始化SIP管理器
     */
    boolean init(SymSipManager.OnSipListener listener);

    /**
     * 注册SIP用户
     */
    boolean register(String accountId, String accountPwd, String pbxIp, boolean regAutoRetry);

    /**
     * 注销SIP用户
     */
    void deregister();

    /**
     * 拨打SIP用户
     */
    boolean makeOutCall(String phoneNumber);

    /**
     * 向该SIP用户发送DTMF信号
     *
     * @param dtmfEntry 发送到SIP目标的 DTMF 字符串
     */
    void outCallSendDtmf(String dtmfEntry);

    /**
     * 释放SIP管理器
     */
    void deinit();

    /**
     * 响应接入呼叫
     */
    void answerInCall();

    /**
     * 挂断接入呼叫
     */
    void hangupInCall(pjsip_status_code code);

    /**
     * 将该SIP用户电话转接到另一个SIP用户
     */
    void transferInCall(String dstPhoneNumber);

    /**
     * 将正在拨打中的电话转接到另一个号码
     *
     * @param ongoingCalledPhone   正在拨打中的SIP用户电话
     * @param forwardToPhoneNumber 转接目标号码
     */
    void forwardOngoingCall(String ongoingCalledPhone, String forwardToPhoneNumber);

    /**
     * 挂断拨出呼叫
     */
    void hangupOutCall();
}
