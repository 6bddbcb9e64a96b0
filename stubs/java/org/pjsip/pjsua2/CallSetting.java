// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// Its settings are taken and unused: no network or sound is set up.
package org.pjsip.pjsua2;

public class CallSetting {

	public void setAudioCount(long value) {
	}

	public void setVideoCount(long value) {
	}

	public void setFlag(long value) {
	}
}
