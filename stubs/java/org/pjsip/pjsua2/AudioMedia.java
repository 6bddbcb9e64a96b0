// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// A call's audio stream or a sound device; nothing is heard.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void adjustRxLevel(float level) throws Exception {
	}

	public void adjustTxLevel(float level) throws Exception {
	}

	public void startTransmit(AudioMedia sink) throws Exception {
	}
}
