package com.jaldevik.symcall;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Receives PjSip events. The int states, roles and statuses are swigValue() of the pjsua2 enums,
 * not the enum objects.
 */
interface PjSipObserver {
    // notify register state
    public void notifyRegState(pjsip_status_code statusCode, String reason, int expiration);

    // notify incoming call
    public void notifyIncomingCall(PjSip.PjSipCall call);

    // notify call state
    public void notifyCallState(int callId, int sipState, int sipRole, int sipStatus);

    // notify call transfer state
    public void notifyCallTransferStatus(int callId, int sipState, int sipRole, int sipStatus);

    // notify call media state
    public void notifyCallMediaState(PjSip.PjSipCall call);

    // notify call error
    public void notifyCallError(int callId, int sipErr);
}
