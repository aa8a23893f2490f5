/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class MediaConfig {
    /**
     * No audio is processed, so echo cancellation has nothing to act on.
     */
    public void setEcOptions(long value) {
    }

    public long getClockRate() {
        return 16000;
    }
}
