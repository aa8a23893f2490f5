/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class CallInfo {
    private final pjsip_inv_state state;
    private final pjsip_role_e role;
    private final int lastStatusCode;
    private final String remoteUri;

    CallInfo(pjsip_inv_state state, pjsip_role_e role, int lastStatusCode, String remoteUri) {
        this.state = state;
        this.role = role;
        this.lastStatusCode = lastStatusCode;
        this.remoteUri = remoteUri;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_status_code getLastStatusCode() {
        return pjsip_status_code.of(lastStatusCode);
    }

    /**
     * The peer's header value as it was sent, display name included.
     */
    public String getRemoteUri() {
        return remoteUri;
    }

    /**
     * One audio medium, active once the call is confirmed.
     */
    public CallMediaInfoVector getMedia() {
        CallMediaInfoVector media = new CallMediaInfoVector();
        media.add(new CallMediaInfo(state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
                ? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE));
        return media;
    }
}
