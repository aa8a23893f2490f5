/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class EpConfig {
    private final MediaConfig medConfig = new MediaConfig();
    private final LogConfig logConfig = new LogConfig();

    public MediaConfig getMedConfig() {
        return medConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
