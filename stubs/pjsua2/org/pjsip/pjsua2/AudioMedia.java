/* Stand-in for pjsua2 (native, served by no registry here): see Endpoint. */
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    /**
     * Audio devices are a plain stand-in: no sound is captured, sent or played.
     */
    public static AudioMedia typecastFromMedia(Media media) {
        return media instanceof AudioMedia ? (AudioMedia) media : new AudioMedia();
    }

    public void startTransmit(AudioMedia sink) throws Exception {
    }
}
