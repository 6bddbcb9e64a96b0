// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public class AudDevManager {

	private final AudioMedia captureDevMedia = new AudioMedia();
	private final AudioMedia playbackDevMedia = new AudioMedia();
	private long inputVolume = 100;

	public AudioMedia getCaptureDevMedia() throws Exception {
		return captureDevMedia;
	}

	public AudioMedia getPlaybackDevMedia() throws Exception {
		return playbackDevMedia;
	}

	public void setInputVolume(long volume) throws Exception {
		inputVolume = volume;
	}

	public long getInputVolume() throws Exception {
		return inputVolume;
	}
}
