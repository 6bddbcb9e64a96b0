// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_NONE,
	PJSUA_CALL_MEDIA_ACTIVE
}
