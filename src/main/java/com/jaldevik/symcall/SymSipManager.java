/*
 * Drives SIP registration and calls through PjSip and turns its callbacks into SymServiceMsg codes
 * for a single OnSipListener. init must succeed before register, and register stores the domain
 * used in every SIP URI this class builds. Calls are held in outgoing, incoming and transferred
 * slots, each as a call object plus its id. Callbacks that carry only an id are matched against
 * these ids and ignored when none matches. Registration, call-state, call-error and transfer
 * callbacks are posted to the main looper before they reach the listener, while the incoming-call
 * callback runs on the thread that delivers it.
 */
package com.jaldevik.symcall;

import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;

public class SymSipManager implements PjSipObserver, ISymSipManager
{
    private static SymSipManager instance;
    private PjSip mPjSip = null;
    private String mDomain = null;
    private PjSip.PjSipCall mOutCall = null;
    /**
     * -1 marks an empty slot. The call-state and transfer handlers compare each callback id
     * against these ids.
     */
    private int mOutCallId = -1;
    private PjSip.PjSipCall mInCall = null;
    private int mInCallId = -1;
    private PjSip.PjSipCall mTransferedCall = null;
    private int mTransferedCallId = -1;
    private OnSipListener mSipListener = null;
    /**
     * Created on the first successful registration and cancelled by deregister.
     */
    private Timer reRegisterTimer = null;

    public SymSipManager()
    {
        Utils.logwtf("SymSipManager constructor");
    }

    /**
     * msgCode is a SymServiceMsg code. msgObj carries extra values, such as the caller id and name
     * for an incoming ring.
     */
    public interface OnSipListener {
        public void onSipListener(int msgCode, Object... msgObj);
    }

    @Override
    public boolean init(OnSipListener listener)
    {
        // The call slots are cleared even when init then refuses because PjSip already exists.
        setCurOutCall(null);
        setCurInCall(null);
        setTransferedCall(null);
        if (mPjSip != null)
        {
            return false;
        }

        Utils.logwtf("sym sip manager init");
        mPjSip = new PjSip();
        if (mPjSip.init(this)) {
            mSipListener = listener;
            return true;
        } else{
            // Dropping the failed instance lets a later init try again.
            mPjSip = null;
            return false;
        }
    }

    @Override
    public void deinit()
    {
        if (mPjSip != null)
        {
            mPjSip.deinit();
            mPjSip = null;

            // After deinit, register returns false until init succeeds again.
            mSipListener = null;
        }
    }

    @Override
    public void deregister()
    {
        // Cancelling the timer first stops a pending re-registration from registering again after
        // this deregister.
        if (reRegisterTimer != null) {
            reRegisterTimer.cancel();
            reRegisterTimer = null;
        }

        if (mInCall != null) {
            // With a 200 status this goes through hangup rather than answer. The slots themselves
            // are cleared later, when the disconnect state arrives.
            hangupInCall(pjsip_status_code.PJSIP_SC_OK);
        }

        if (mOutCall != null) {
            hangupOutCall();
        }

        if (mPjSip != null)
        {
            mPjSip.deregister();
        }
    }

    @Override
    public boolean register(String username, String password, String domain, boolean regAutoRetry)
    {
        if (mPjSip == null)
        {
            return false;
        }
        // The domain is kept only on success. getUri uses it for every outgoing call and every
        // transfer.
        if (mPjSip.register(username, password, domain, regAutoRetry)) {
            mDomain = domain;
            return true;
        } else{
            return false;
        }

    }


    /**
     * Stores the call and its id together. Passing null empties the slot and sets the id to -1.
     */
    private void setCurOutCall(PjSip.PjSipCall call)
    {
        if (call != null) {
            mOutCall = call;
            mOutCallId = call.getId();
        } else {
            mOutCall = null;
            mOutCallId = -1;
        }
        Utils.logwtf("set current out call id=" + mOutCallId);
    }

    private void setCurInCall(PjSip.PjSipCall call)
    {
        if (call != null) {
            mInCall = call;
            mInCallId = call.getId();
        } else {
            mInCall = null;
            mInCallId = -1;
        }
        Utils.logwtf("set current in call id=" + mInCallId);
    }

    private void setTransferedCall(PjSip.PjSipCall call)
    {
        if (call != null) {
            mTransferedCall = call;
            mTransferedCallId = call.getId();
        } else {
            mTransferedCall = null;
            mTransferedCallId = -1;
        }
        Utils.logwtf("set prev call id=" + mTransferedCallId);
    }

    @Override
    public boolean makeOutCall(String out)
    {

        PjSip.PjSipCall call = null;
        CallOpParam prm = null;
        String peerUri = getUri(out);

        call = mPjSip.new PjSipCall(mPjSip.getMyAccount(), -1);
        prm = new CallOpParam(true);
        Utils.logwtf("sym sip manager: make out call to peerUri=" + peerUri + " account id=" + mPjSip.getMyAccount().getId());
        try {
            call.makeCall(peerUri, prm);
            Utils.logwtf("make call id=" + call.getId());
        }
        catch (Exception e) {
            Utils.logwtf("failed to make out call id=" + call.getId() + " exception=" + e.getMessage());
            // On failure the native call object is released and the outgoing slot keeps its
            // previous value.
            call.delete();
            return false;
        }

        // The slot is filled only after makeCall returned without an exception.
        setCurOutCall(call);
        Utils.logwtf("make out call id=" + call.getId());
        return true;
    }

    @Override
    public void hangupInCall(pjsip_status_code status_code)
    {
        Utils.logwtf("hangupInCall: pjsip_status_code = " + status_code);
        if (mInCall == null) {
            Utils.logwtf("hangupInCall: mInCall is null");
            return;
        }

        try{
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(status_code);
            // Busy Here is sent as a final answer to a call that was not taken, and any other code
            // ends the call through hangup. Neither path clears mInCall; handleCallState does that
            // on disconnect.
            if (status_code == pjsip_status_code.PJSIP_SC_BUSY_HERE) {
                mInCall.answer(prm);
            } else {
                mInCall.hangup(prm);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void hangupOutCall()
    {
        Utils.logwtf("hangupOutCall ... ");
        if (mOutCall == null) {
            Utils.logwtf("hangupOutCall: mOutCall is null");
            return;
        }

        try{
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            mOutCall.hangup(prm);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void outCallSendDtmf(String dtmf)
    {
        // Does nothing when no outgoing call exists.
        if (mOutCall != null) {
            try {
                Utils.logwtf("dialDtmfOutCall digits = " + dtmf);
                mOutCall.dialDtmf(dtmf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void transferInCall(String uri)
    {

        Utils.logwtf("transfer in call: mInCall = " + mInCall + " mInCallId =" + mInCallId);
        if (mInCall == null) {
            Utils.logwtf("transfer in call but mInCall is null");
            return;
        }

        try{
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

            String transferUri = getUri(uri);
            Utils.logwtf("transfer call to " + transferUri);
            // The outcome arrives later through notifyCallTransferStatus.
            mInCall.xfer(transferUri, prm);
        }
        catch (Exception e) {
            Utils.logwtf("transfer call exception: " + e.toString());
            e.printStackTrace();
        }


    }

    /**
     * Forwards by dialling the feature code and the number as one DTMF string. For example,
     * feature "*7" and number "1002" dial "*71002".
     */
    private void forwardCall(PjSip.PjSipCall call, String feature, String peerNum)
    {
        try {
            Utils.logwtf("forward call to " + peerNum);
            call.dialDtmf(feature + peerNum);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void forwardOngoingCall(String feature, String peerNum)
    {
        if (mInCall != null) {
            forwardCall(mInCall, feature, peerNum);
        }
    }

    /**
     * Works like forwardOngoingCall but acts on the outgoing call.
     */
    public void forwardOutCall(String feature, String peerNum)
    {
        if (mOutCall != null) {
            forwardCall(mOutCall, feature, peerNum);
        }
    }

    @Override
    public void answerInCall()
    {

        if (mInCall == null) {
            return;
        }

        Utils.logwtf("answer in call: call id=" + mInCall.getId());
        CallOpParam prm = new CallOpParam();
        // A 200 status accepts the ringing incoming call.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);

        try {
            mInCall.answer(prm);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     *
     * @param reRegisterTimeout in secs
     */
    private void scheduleReRegister(int reRegisterTimeout, final SymSipManager manager)
    {
        // A single daemon timer is reused, and each successful registration adds another one-shot
        // task to it. The daemon flag keeps the timer thread from holding the process alive.
        if (manager.reRegisterTimer == null) {
            manager.reRegisterTimer = new Timer(true);
        }

        // The delay is converted from seconds to milliseconds, so 298 s becomes 298000 ms.
        manager.reRegisterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. The check skips re-registration once deinit has
                // cleared mPjSip.
                if (manager.mPjSip != null) {
                    manager.mPjSip.reRegister();
                }
            }
        }, reRegisterTimeout * 1000);


    }


    /**
     * Notification about registration status change.
     *
     * @param status_code  The registration status.
     * @param status_text  The registration status text.
     * @param expiration   If registration is successful, contains the
     *                     expiration interval, in seconds. If interval
     *                     is zero, the client has been unregistered.
     */
    @Override
    public void notifyRegState(final pjsip_status_code status_code, String status_text, final int expiration)
    {
        final SymSipManager sipManager = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Integer division picks the status class: 200 / 100 = 2 counts as success, and
                // 401 / 100 = 4 as failure. An expiration of 0 means the client is unregistered,
                // and that case is only logged.
                if ((status_code.swigValue() / 100 == 2)
                        && (expiration != 0)) {
                    mSipListener.onSipListener(SymServiceMsg.MSG_REGISTER_PASS);
                    // Re-registers 2 s before expiry. For example, an expiration of 300 s
                    // schedules the task at 298 s.
                    int reregTimeout = expiration - 2; /* will schedule re-registration */
                    Utils.logwtf("re-register-timeout=" + reregTimeout);
                    scheduleReRegister(reregTimeout, sipManager);
                } else if (expiration != 0){
                    mSipListener.onSipListener(SymServiceMsg.MSG_REGISTER_FAIL);
                }
                Utils.logwtf("notify register status code=" + status_code.swigValue() + " expiration=" + expiration);
            }
        });

    }

    /**
     * Notification that incoming INVITE is received.
     *
     * @param call      Call instance where the event is heppened.
     */
    @Override
    public void notifyIncomingCall(PjSip.PjSipCall call)
    {
        // This callback is not posted to the main looper; it runs on the thread that reports the
        // INVITE.
        CallOpParam prm;

        // While any call is active, the new one is refused with 486 Busy Here and never tracked,
        // so its later state callbacks are dropped by the id check.
        if (mInCall != null || mOutCall != null) {
            prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
            Utils.logwtf("notify incoming call: decline call since busy");
            try {
                call.answer(prm);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }


        try {
            prm = new CallOpParam();
            // 180 Ringing is sent first. Then the caller's id and name, taken from the remote URI,
            // are passed to the listener.
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
            call.answer(prm);

            CallInfo info = call.getInfo();
            String remoteUri = info.getRemoteUri();
            Utils.logwtf("incoming call getRemoteUri = " + info.getRemoteUri());
            String usrId = call.getUsrId(remoteUri);
            String usrName = call.getUsrName(remoteUri);
            Utils.logwtf("notify incoming call usrId = " + usrId + " usrName = " + usrName);

            mSipListener.onSipListener(SymServiceMsg.MSG_IN_CALL_RINGING, usrId, usrName);
            // The call is tracked only after the listener has been told. An exception deletes the
            // call instead.
            setCurInCall(call);
        } catch (Exception e) {
            e.printStackTrace();
            call.delete();
        }

    }


    /**
     * Notification that call state has changed. Handled on the main thread.
     *
     * @param callId    Id of the call whose state has changed.
     * @param state     The invite session state.
     * @param role      The role of this side in the call.
     * @param status    The last status code of the call.
     */

    @Override
    public void notifyCallState(final int callId, final int state, final int role, final int status)
    {
        final SymSipManager sipManager = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleCallState(callId, state, role, status, sipManager);
            }
        });
    }

    private void handleCallState(int callId, int state, int role, int status, SymSipManager sipManager)
    {
        Utils.logwtf("handleCallState : callId=" + callId + " state=" + state + " status=" + status);
        Utils.logwtf("mInCallId=" + mInCallId + " mOutCallId=" + mOutCallId + " mTransferedCallId=" + mTransferedCallId);
        // Callbacks for untracked ids stop here, including those for calls refused as busy.
        if (callId != mInCallId && callId != mOutCallId
                && callId != mTransferedCallId) {
            Utils.logwtf("notify call state: call does not exist id=" + callId);
            return;
        }

        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            // On disconnect the role, not the id, decides which slot is cleared. UAC means this
            // side placed the call, so the outgoing slot is cleared; any other role clears the
            // incoming slot.
            if (role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) {
                Utils.logwtf("SymSipManager::handleCallState : out call end");
                handleOutCallEnd(status, sipManager);
                setCurOutCall(null);
            } else {
                Utils.logwtf("SymSipManager::handleCallState : in call end");
                sipManager.mSipListener.onSipListener(SymServiceMsg.MSG_IN_CALL_END);
                setCurInCall(null);
            }

        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            // The role picks which established message the listener gets.
            if (role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) {
                sipManager.mSipListener.onSipListener(SymServiceMsg.MSG_OUT_CALL_ESTABLISHED);
            } else {
                sipManager.mSipListener.onSipListener(SymServiceMsg.MSG_IN_CALL_ESTABLISHED);
            }
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
            Utils.logwtf("call state: PJSIP_INV_STATE_EARLY");
            if (role == pjsip_role_e.PJSIP_ROLE_UAC.swigValue()) {				//是呼出
                handleOutCallEarlyback(status, sipManager);
            }
        }

    }

    private void handleOutCallEarlyback(int status, SymSipManager sipManager)
    {
        Utils.logwtf("handle out call ringing back status=" + status);
        // Only 180 and 404 are acted on. Other early statuses, such as 183, are only logged.
        if (status == 180) {
            sipManager.mSipListener.onSipListener(SymServiceMsg.MSG_OUT_CALL_RINGINGBACK);
        } else if (status == 404) {
            sipManager.mSipListener.onSipListener(SymServiceMsg.MSG_OUT_CALL_ERROR);
        }
    }

    private void handleOutCallEnd(int status, SymSipManager sipManager)
    {
        int msgCode = SymServiceMsg.MSG_OUT_CALL_END;

        // 486, 600 and 603 map to peer busy. Any other status of 400 or more, 604 and 606
        // included, maps to error. Lower statuses, such as 200 after a normal hangup, map to a
        // plain end. Example: 487 gives error.
        if (status == 486 || status == 600 || status == 603) {
            msgCode = SymServiceMsg.MSG_OUT_CALL_PEER_BUSY;
        } else if (status >= 400 || status == 606 || status == 604) {
            msgCode = SymServiceMsg.MSG_OUT_CALL_ERROR;
        }

        sipManager.mSipListener.onSipListener(msgCode);
    }


    /**
     * Notification about call error.
     *
     * @param callId     Id of the call where the error occurred.
     * @param errorCode  Message code passed on to the listener.
     */
    @Override
    public void notifyCallError(int callId, final int errorCode)
    {
        final SymSipManager sipManager = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The call id is not used; errorCode goes to the listener as the message code.
                sipManager.mSipListener.onSipListener(errorCode);
            }
        });


    }

    /**
     * Notification about call media state change.
     *
     * @param call      Call instance where the event is heppened.
     */
    @Override
    public void notifyCallMediaState(final PjSip.PjSipCall call)
    {
        Utils.logwtf("notify call media state");
    }



    /**
     *
     * @param callId   The transferred call id.
     * @param status        Status of transfer operation.
     *
     */
    @Override
    public void notifyCallTransferStatus(final int callId, final int state, final int role, final int status)
    {
        final SymSipManager sipManager = this;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handleCallTransferStatus(callId, state, role, status, sipManager);
            }
        });

    }

    private void handleCallTransferStatus(int callId, int state, int role, int status, SymSipManager sipManager)
    {
        if (callId != mInCallId && callId != mOutCallId
                && callId != mTransferedCallId) {
            Utils.logwtf("notify call transfer state: call does not exist id=" + callId);
            return;
        }

        Utils.logwtf("handleCallTransferStatus callId = " + callId + " status = " + status + " role = " + role + " UAS = " + pjsip_role_e.PJSIP_ROLE_UAS.swigValue());

        // Only a confirmed state with the UAS role is acted on; every other combination is ignored
        // after the id check.
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            if (role == pjsip_role_e.PJSIP_ROLE_UAS.swigValue()) {
                int msgCode;

                // A status of 300 or more reports a failed transfer (for example 503); anything
                // lower (for example 200) reports success.
                if (status >= 300) {
                    msgCode = SymServiceMsg.MSG_IN_CALL_TRANSFER_ERROR;
                } else {
                    msgCode = SymServiceMsg.MSG_IN_CALL_TRANSFER_DONE;
                }

                Utils.logwtf("UAS disconnected msg: " + msgCode);
                sipManager.mSipListener.onSipListener(msgCode);
                // In both cases the incoming call is ended with 603 Decline through hangup, and
                // its slot is cleared straight away.
                hangupInCall(pjsip_status_code.PJSIP_SC_DECLINE);
                setCurInCall(null);
            }
        }
    }

    private String getUri(String number)
    {
        String uri = null;

        // Adds a transport parameter that matches PjSip's transport. For example, number 1002
        // under TLS gives sip:1002@ followed by mDomain and ;transport=tls. Any other transport
        // gets no parameter.
        if (mPjSip.mTransportType == PjSip.TransType.TRANS_TLS)
        {
            uri = "sip:" + number + "@" + mDomain + ";transport=tls";
        }
        else if(mPjSip.mTransportType == PjSip.TransType.TRANS_TCP)
        {
            uri = "sip:" + number + "@" + mDomain + ";transport=tcp";
        }
        else
        {
            uri = "sip:" + number + "@" + mDomain;
        }
        return uri;
    }
}
