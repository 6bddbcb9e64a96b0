// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
// Its settings are taken and unused: no network is set up.
package org.pjsip.pjsua2;

public class AccountConfig {

	private final AccountSipConfig sipConfig = new AccountSipConfig();

	public void setIdUri(String idUri) {
	}

	public AccountSipConfig getSipConfig() {
		return sipConfig;
	}
}
