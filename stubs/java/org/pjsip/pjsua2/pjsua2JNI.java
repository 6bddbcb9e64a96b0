// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public class pjsua2JNI {

	public static int PJ_SUCCESS_get() {
		return 0;
	}
}
