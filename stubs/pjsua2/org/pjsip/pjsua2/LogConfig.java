/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class LogConfig {
    long decor = 0x3ff;
    LogWriter writer;

    /**
     * Every SIP message goes to the writer, whatever the level.
     */
    public void setLevel(long value) {
    }

    public void setConsoleLevel(long value) {
    }

    public void setWriter(LogWriter value) {
        writer = value;
    }

    public long getDecor() {
        return decor;
    }

    public void setDecor(long value) {
        decor = value;
    }
}
