// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public enum pjsip_cred_data_type {
	PJSIP_CRED_DATA_PLAIN_PASSWD;

	public int swigValue() {
		return ordinal();
	}
}
