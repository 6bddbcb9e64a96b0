// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public class AccountSipConfig {

	private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

	public AuthCredInfoVector getAuthCreds() {
		return authCreds;
	}
}
