/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

/**
 * Unlike pjsua2's AccountConfig, this holds only the id URI and the registration, SIP and call
 * configs; priority, presence, NAT and media settings are absent.
 */
public class AccountConfig {
    String idUri;
    private final AccountRegConfig regConfig = new AccountRegConfig();
    private final AccountSipConfig sipConfig = new AccountSipConfig();
    private final AccountCallConfig callConfig = new AccountCallConfig();

    public void setIdUri(String value) {
        idUri = value;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public AccountCallConfig getCallConfig() {
        return callConfig;
    }
}
