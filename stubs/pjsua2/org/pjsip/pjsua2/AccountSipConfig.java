/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();
    /**
     * The transport (and so the Endpoint) the account sends through; -1 is the first started one.
     */
    int transportId = -1;

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }

    public void setTransportId(int value) {
        transportId = value;
    }
}
