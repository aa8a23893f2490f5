/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The INVITE dialog behind a Call: its state, the responses it sends and the requests it handles
 * within the dialog (BYE, CANCEL, INFO, REFER and its NOTIFYs). Every change reaches the owning
 * Call's callbacks on the thread that caused it.
 */
final class CallSession {
    private final Endpoint ep;
    private final Account account;
    final int id;
    private final pjsip_role_e role;
    volatile Call owner;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private int lastStatus = 0;
    private String remoteUri = "";
    private final String localTag = UUID.randomUUID().toString().substring(0, 8);
    private Request invite;
    private ServerTransaction inviteTransaction;
    private ClientTransaction inviteClient;
    private Dialog dialog;
    private Request ack;
    private boolean provisionalSeen = false;
    private boolean cancelPending = false;
    /**
     * Set on a call made for a received REFER: the call whose transferor hears of its progress.
     */
    private CallSession referredBy;

    CallSession(Endpoint ep, Account account, pjsip_role_e role) {
        this.ep = ep;
        this.account = account;
        this.role = role;
        synchronized (ep.calls) {
            id = ep.newCallId();
            ep.calls.put(id, this);
        }
    }

    CallInfo info() {
        return new CallInfo(state, role, lastStatus, remoteUri);
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        Call call = owner;
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && call != null) {
            call.onCallMediaState(new OnCallMediaStateParam());
        }
        if (call != null) {
            // The callback gets a param with no event in it, while pjsua2 fills in the SIP event
            // that caused the change.
            call.onCallState(new OnCallStateParam());
        }
        if (referredBy != null && lastStatus >= 180) {
            referredBy.notifyTransferee(lastStatus, newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || lastStatus < 300 && newState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        }
        if (newState == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            ep.calls.remove(id);
            if (invite != null) {
                ep.callsBySipId.remove(Endpoint.sipCallId(invite));
            }
        }
    }

    void makeCall(String uri) throws Exception {
        Address to = ep.addressFactory.createAddress(uri);
        remoteUri = to.toString();
        invite = ep.newRequest((SipURI) to.getURI(), Request.INVITE, ep.provider.getNewCallId(), 1,
                account.idAddress, localTag, to);
        invite.addHeader(ep.headerFactory.createContactHeader(account.contact()));
        invite.setContent(sdp(), ep.headerFactory.createContentTypeHeader("application", "sdp"));
        ep.callsBySipId.put(Endpoint.sipCallId(invite), this);
        inviteClient = ep.provider.getNewClientTransaction(invite);
        dialog = inviteClient.getDialog();
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        ep.send(inviteClient);
    }

    void onIncomingInvite(Request request, ServerTransaction transaction) {
        invite = request;
        inviteTransaction = transaction;
        dialog = transaction.getDialog();
        remoteUri = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().toString();
        ep.callsBySipId.put(Endpoint.sipCallId(request), this);
        state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
    }

    /**
     * This is a fixed PCMU offer on port 4000 that no socket backs, so no RTP flows, whereas pjsua
     * opens and negotiates real media streams.
     */
    private String sdp() {
        return "v=0\r\no=- 1 1 IN IP4 " + ep.address + "\r\ns=pjsua2\r\nc=IN IP4 " + ep.address
                + "\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    }

    synchronized void answer(int code) throws Exception {
        if (role != pjsip_role_e.PJSIP_ROLE_UAS || state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
            throw new Exception("the call cannot be answered now");
        }
        Response response = ep.messageFactory.createResponse(code, invite);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(localTag);
        if (code < 300) {
            response.addHeader(ep.headerFactory.createContactHeader(account.contact()));
        }
        if (code / 100 == 2) {
            response.setContent(sdp(), ep.headerFactory.createContentTypeHeader("application", "sdp"));
        }
        ep.respond(inviteTransaction, response);
        lastStatus = code;
        setState(code < 200 ? pjsip_inv_state.PJSIP_INV_STATE_EARLY
                : code < 300 ? pjsip_inv_state.PJSIP_INV_STATE_CONNECTING : pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
    }

    /**
     * CANCEL while the own INVITE rings, an error response (603 unless an error code is given)
     * while an incoming one rings, BYE once answered.
     */
    synchronized void hangup(int code) throws Exception {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        if (role == pjsip_role_e.PJSIP_ROLE_UAS && state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
            answer(code >= 300 ? code : Response.DECLINE);
        } else if (role == pjsip_role_e.PJSIP_ROLE_UAC && state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
            if (provisionalSeen) {
                ep.send(ep.provider.getNewClientTransaction(inviteClient.createCancel()));
            } else {
                cancelPending = true;
            }
        } else {
            sendInDialog(dialog.createRequest(Request.BYE));
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    synchronized void xfer(String dest) throws Exception {
        Request refer = dialog.createRequest(Request.REFER);
        refer.addHeader(ep.headerFactory.createReferToHeader(ep.addressFactory.createAddress(dest)));
        refer.addHeader(ep.headerFactory.createHeader("Referred-By", account.idAddress.toString()));
        sendInDialog(refer);
    }

    /**
     * Each digit goes out as its own SIP INFO with a dtmf-relay body, whereas pjsua2's dialDtmf
     * sends the digits as RFC 2833 telephone events over RTP.
     */
    synchronized void dialDtmf(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            Request info = dialog.createRequest(Request.INFO);
            info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                    ep.headerFactory.createContentTypeHeader("application", "dtmf-relay"));
            sendInDialog(info);
        }
    }

    private void sendInDialog(Request request) throws Exception {
        ClientTransaction transaction = ep.provider.getNewClientTransaction(request);
        ep.log("TX", request);
        dialog.sendRequest(transaction);
    }

    void onResponse(String method, Response response, Dialog responseDialog) throws Exception {
        int code = response.getStatusCode();
        if (method.equals(Request.REFER)) {
            if (code >= 300 && owner != null) {
                // The transfer status callback carries no status code or final flag here, while
                // pjsua2 passes both.
                owner.onCallTransferStatus(new OnCallTransferStatusParam());
            }
            return;
        }
        if (!method.equals(Request.INVITE) || role != pjsip_role_e.PJSIP_ROLE_UAC) {
            return;
        }
        synchronized (this) {
            if (responseDialog != null) {
                dialog = responseDialog;
            }
            if (code < 200) {
                provisionalSeen = true;
                if (cancelPending) {
                    cancelPending = false;
                    ep.send(ep.provider.getNewClientTransaction(inviteClient.createCancel()));
                }
                if (code > 100 && state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                    lastStatus = code;
                    setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
                }
            } else if (code < 300) {
                long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                if (ack == null) {
                    ack = dialog.createAck(cseq);
                }
                ep.log("TX", ack);
                dialog.sendAck(ack);
                if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    lastStatus = code;
                    setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
                    if (cancelPending) {
                        hangup(Response.OK);
                    }
                }
            } else if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                lastStatus = code;
                setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
            }
        }
    }

    synchronized void onAck() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
        }
    }

    void onRequest(Request request, ServerTransaction transaction) throws Exception {
        String method = request.getMethod();
        if (method.equals(Request.CANCEL)) {
            ep.respond(transaction, Response.OK);
            synchronized (this) {
                if (role == pjsip_role_e.PJSIP_ROLE_UAS && state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                    Response terminated = ep.messageFactory.createResponse(Response.REQUEST_TERMINATED, invite);
                    ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(localTag);
                    ep.respond(inviteTransaction, terminated);
                    lastStatus = Response.REQUEST_TERMINATED;
                    setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
                }
            }
        } else if (method.equals(Request.BYE)) {
            ep.respond(transaction, Response.OK);
            synchronized (this) {
                if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
                }
            }
        } else if (method.equals(Request.REFER)) {
            // The REFER is accepted and followed at once without calling onCallTransferRequest,
            // which pjsua2 calls first so the application can refuse the transfer or change its
            // target.
            ep.respond(transaction, Response.ACCEPTED);
            notifyTransferee(Response.TRYING, false);
            String target = ((ReferToHeader) request.getHeader(ReferToHeader.NAME)).getAddress().getURI().toString();
            Call referred = new Call(account, -1);
            referred.makeCall(target, new CallOpParam(true));
            referred.session.referredBy = this;
        } else if (method.equals(Request.NOTIFY)) {
            ep.respond(transaction, Response.OK);
            Call call = owner;
            if (call != null) {
                call.onCallTransferStatus(new OnCallTransferStatusParam());
            }
        } else {
            // INFO (DTMF) and others within the dialog are taken; the log shows what came.
            ep.respond(transaction, Response.OK);
        }
    }

    /**
     * The transferee's NOTIFY to its transferor: the referred call's status line as sipfrag.
     */
    private void notifyTransferee(int code, boolean isFinal) {
        try {
            Request notify = dialog.createRequest(Request.NOTIFY);
            notify.addHeader(ep.headerFactory.createEventHeader("refer"));
            notify.addHeader(ep.headerFactory.createSubscriptionStateHeader(isFinal ? "terminated" : "active"));
            Response status = ep.messageFactory.createResponse(code, invite);
            notify.setContent(("SIP/2.0 " + code + " " + status.getReasonPhrase()).getBytes(StandardCharsets.UTF_8),
                    ep.headerFactory.createContentTypeHeader("message", "sipfrag"));
            sendInDialog(notify);
        } catch (Exception e) {
            ep.logText("NOTIFY of the transfer not sent: " + e);
        }
    }
}
