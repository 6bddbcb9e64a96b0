// Stand-in for pjsip's pjsua2 Java binding (not served here): no network, no audio.
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class AuthCredInfoVector extends ArrayList<AuthCredInfo> {
}
