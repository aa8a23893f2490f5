/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    PJSIP_SC_NULL(0),
    PJSIP_SC_TRYING(100),
    PJSIP_SC_RINGING(180),
    PJSIP_SC_PROGRESS(183),
    PJSIP_SC_OK(200),
    PJSIP_SC_ACCEPTED(202),
    PJSIP_SC_BAD_REQUEST(400),
    PJSIP_SC_UNAUTHORIZED(401),
    PJSIP_SC_FORBIDDEN(403),
    PJSIP_SC_NOT_FOUND(404),
    PJSIP_SC_PROXY_AUTHENTICATION_REQUIRED(407),
    PJSIP_SC_REQUEST_TIMEOUT(408),
    PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
    PJSIP_SC_CALL_TSX_DOES_NOT_EXIST(481),
    PJSIP_SC_BUSY_HERE(486),
    PJSIP_SC_REQUEST_TERMINATED(487),
    PJSIP_SC_INTERNAL_SERVER_ERROR(500),
    PJSIP_SC_NOT_IMPLEMENTED(501),
    PJSIP_SC_SERVICE_UNAVAILABLE(503),
    PJSIP_SC_BUSY_EVERYWHERE(600),
    PJSIP_SC_DECLINE(603);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }

    /**
     * A code without its own constant maps to its class (488 to 400).
     */
    static pjsip_status_code of(int code) {
        for (pjsip_status_code c : values()) {
            if (c.value == code) {
                return c;
            }
        }
        // Codes under 100 give NULL, and 650 falls back to 600; real pjsua2 lists far more codes
        // than this stub, 488 among them.
        return code >= 100 ? of(code / 100 * 100) : PJSIP_SC_NULL;
    }
}
