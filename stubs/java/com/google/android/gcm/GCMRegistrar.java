// Stand-in for Google Cloud Messaging's GCMRegistrar (gcm.jar, not served here): no network. Registering
// keeps a locally made registration id in the app's preferences, which the app's own server code then sends.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// Here register stores a made-up id at once and sends nothing; the real GCMRegistrar asks
		// Google's service and the id arrives later through the app's intent service.
		getPreferences(context).edit()
				.putString(PROPERTY_REG_ID, senderIds[0] + ":" + UUID.randomUUID())
				.putBoolean(PROPERTY_ON_SERVER, false)
				.commit();
	}

	public static void unregister(Context context) {
		getPreferences(context).edit()
				.remove(PROPERTY_REG_ID)
				.remove(PROPERTY_ON_SERVER)
				.commit();
	}

	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void onDestroy(Context context) {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
