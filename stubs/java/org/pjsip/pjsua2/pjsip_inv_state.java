// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
	PJSIP_INV_STATE_NULL,
	PJSIP_INV_STATE_CALLING,
	PJSIP_INV_STATE_CONFIRMED,
	PJSIP_INV_STATE_DISCONNECTED
}
