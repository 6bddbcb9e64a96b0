// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public class CallOpParam {

	private CallSetting opt;

	public CallOpParam(boolean useDefaultCallSetting) {
	}

	public void setOpt(CallSetting opt) {
		this.opt = opt;
	}
}
