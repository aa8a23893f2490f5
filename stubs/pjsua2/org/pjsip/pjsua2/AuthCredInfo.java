/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
    final String realm;
    final String username;
    final String data;

    /**
     * The scheme is always digest and the data plain text (data type 0).
     */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.realm = realm;
        this.username = username;
        this.data = data;
    }
}
