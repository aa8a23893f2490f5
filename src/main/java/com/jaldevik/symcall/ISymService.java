/*
 * Lists service calls for state-machine events and state, account credentials, PBX address lookup,
 * call records and user names.
 */
package com.jaldevik.symcall;

/**
 * Sym 服务接口
 */
interface ISymService {

    boolean giveFsmEvent(SymFsm.FsmEvent event, Object... args);

    boolean taskAcquireSymPbxIp(String ssidStr);

    SymFsm.FsmState getSymFsmState();//获取状态机状态

    String getAccountId();

    String getAccountPwd();

    void acquireCallRecordList();

    String getSymUsrName(String usrId);
}
