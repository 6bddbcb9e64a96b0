// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// With no remote party, makeCall is answered at once: the call reports CALLING, then CONFIRMED with one active
// audio stream; hangup (or libDestroy) ends it with DISCONNECTED. Reports come on the endpoint's worker thread.
package org.pjsip.pjsua2;

import java.util.regex.Pattern;

public class Call {

	private static final Pattern SIP_URI = Pattern.compile("<?sips?:[^\\s<>@\"]+@[^\\s<>@\"]+>?");

	private final Account acc;
	private final AudioMedia audio = new AudioMedia();
	private volatile Endpoint lib;
	private boolean ended;
	private volatile pjsip_inv_state callState = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	private volatile String lastReason = "";

	public Call(Account acc) {
		this.acc = acc;
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	public CallInfo getInfo() throws Exception {
		pjsip_inv_state now = callState;
		return new CallInfo(now, lastReason, now == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
	}

	public Media getMedia(long medIdx) {
		return medIdx == 0 && callState == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ? audio : null;
	}

	public void makeCall(String dstUri, CallOpParam prm) throws Exception {
		checkParam(prm);
		Endpoint endpoint = Endpoint.current;
		if (endpoint == null || acc == null || !acc.isCreated()) {
			throw new Exception("makeCall: no library or no account");
		}
		if (dstUri == null || !SIP_URI.matcher(dstUri).matches()) {
			throw new Exception("makeCall: invalid URI " + dstUri);
		}
		if (lib != null) {
			throw new Exception("makeCall: the call was already made");
		}
		endpoint.addCall(this);
		lib = endpoint;
		report(pjsip_inv_state.PJSIP_INV_STATE_CALLING, "", false);
		report(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, "OK", true);
	}

	/** Ends the call; a call already ended stays so. */
	public void hangup(CallOpParam prm) throws Exception {
		checkParam(prm);
		if (lib == null) {
			throw new Exception("hangup: the call was not made");
		}
		disconnect("Normal call clearing");
	}

	synchronized void disconnect(String reason) {
		if (!ended) {
			ended = true;
			report(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason, false);
		}
	}

	private void report(final pjsip_inv_state next, final String reason, final boolean mediaChanged) {
		lib.post(new Runnable() {
			@Override
			public void run() {
				callState = next;
				lastReason = reason;
				onCallState(new OnCallStateParam());
				if (mediaChanged) {
					onCallMediaState(new OnCallMediaStateParam());
				}
			}
		});
	}

	private static void checkParam(CallOpParam prm) {
		if (prm == null) {
			throw new NullPointerException("pj::CallOpParam const & reference is null");
		}
	}
}
