// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// Its settings are taken and unused: no network or sound is set up.
package org.pjsip.pjsua2;

public class AuthCredInfo {

	public void setRealm(String value) {
	}

	public void setScheme(String value) {
	}

	public void setUsername(String value) {
	}

	public void setData(String value) {
	}

	public void setDataType(int value) {
	}
}
