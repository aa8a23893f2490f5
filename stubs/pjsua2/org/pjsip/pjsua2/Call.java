/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

/**
 * A call as the application sees it; the SIP dialog behind it is a CallSession. A Call made with
 * the id of an incoming call (Account.onIncomingCall) takes that call over.
 */
public class Call {
    private final Account account;
    CallSession session;

    public Call(Account acc, int call_id) {
        account = acc;
        if (call_id >= 0 && acc.ep != null) {
            session = acc.ep.calls.get(call_id);
            if (session != null) {
                session.owner = this;
            }
        }
    }

    /**
     * INVITE with a minimal SDP offer.
     */
    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        if (account.ep == null) {
            throw new Exception("account not created");
        }
        session = new CallSession(account.ep, account, pjsip_role_e.PJSIP_ROLE_UAC);
        session.owner = this;
        session.makeCall(dst_uri);
    }

    /**
     * A provisional code, 200 with SDP, or an error code that ends the call.
     */
    public void answer(CallOpParam prm) throws Exception {
        live().answer(prm.statusCode.swigValue());
    }

    public void hangup(CallOpParam prm) throws Exception {
        live().hangup(prm.statusCode.swigValue());
    }

    /**
     * REFER to dest; each NOTIFY of its progress comes to onCallTransferStatus.
     */
    public void xfer(String dest, CallOpParam prm) throws Exception {
        live().xfer(dest);
    }

    /**
     * One SIP INFO (application/dtmf-relay) for each digit.
     */
    public void dialDtmf(String digits) throws Exception {
        live().dialDtmf(digits);
    }

    public CallInfo getInfo() throws Exception {
        return live().info();
    }

    /**
     * The call has one medium, index 0; any other index gives null.
     */
    public Media getMedia(long med_idx) {
        return med_idx == 0 ? new AudioMedia() : null;
    }

    public int getId() {
        return session != null ? session.id : -1;
    }

    public void delete() {
        if (session != null && session.owner == this) {
            session.owner = null;
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    public void onCallTransferStatus(OnCallTransferStatusParam prm) {
    }

    private CallSession live() throws Exception {
        if (session == null) {
            throw new Exception("no such call");
        }
        return session;
    }
}
