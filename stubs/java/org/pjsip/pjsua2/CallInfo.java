// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// What a call is at one moment: its state, the reason of its last change, and its one audio stream.
package org.pjsip.pjsua2;

public class CallInfo {

	private final pjsip_inv_state state;
	private final String lastReason;
	private final CallMediaInfoVector media = new CallMediaInfoVector();

	CallInfo(pjsip_inv_state state, String lastReason, boolean audioActive) {
		this.state = state;
		this.lastReason = lastReason;
		media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, audioActive
				? pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE : pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE));
	}

	public pjsip_inv_state getState() {
		return state;
	}

	public String getLastReason() {
		return lastReason;
	}

	public CallMediaInfoVector getMedia() {
		return media;
	}
}
