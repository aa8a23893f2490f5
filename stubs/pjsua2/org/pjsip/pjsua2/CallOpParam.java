/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class CallOpParam {
    pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_NULL;

    public CallOpParam() {
    }

    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code value) {
        statusCode = value;
    }
}
