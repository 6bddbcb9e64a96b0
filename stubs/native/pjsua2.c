/* Stand-in for pjsip's native libpjsua2: empty, so that System.loadLibrary("pjsua2") succeeds.
   The Java classes in stubs/java/org/pjsip/pjsua2 do the stand-in's work. */
