// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_AUDIO
}
