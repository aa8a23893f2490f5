/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final int code;
    private final String reason;
    private final int expiration;

    OnRegStateParam(int code, String reason, int expiration) {
        this.code = code;
        this.reason = reason;
        this.expiration = expiration;
    }

    public pjsip_status_code getCode() {
        return pjsip_status_code.of(code);
    }

    public String getReason() {
        return reason;
    }

    /**
     * Granted seconds after a 2xx, 0 after an unregistration, -1 (not specified) after a failure.
     */
    public int getExpiration() {
        return expiration;
    }
}
