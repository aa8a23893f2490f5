/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri;
    long timeoutSec = 300;

    public void setRegistrarUri(String value) {
        registrarUri = value;
    }

    public void setTimeoutSec(long value) {
        timeoutSec = value;
    }
}
