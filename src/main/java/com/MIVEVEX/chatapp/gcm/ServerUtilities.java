package com.MIVEVEX.chatapp.gcm;

import android.content.Context;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Hands the device's push registration id to the app's server, on the caller's (worker) thread.
 */
public final class ServerUtilities {
	private static final String TAG = "ServerUtilities";

	private ServerUtilities() {
	}

	/**
	 * Sends the id as the account's device_token; true when the server took it, which GCMRegistrar
	 * then remembers.
	 */
	public static boolean register(Context context, String regId) {
		List<NameValuePair> values = new ArrayList<NameValuePair>();
		values.add(new BasicNameValuePair("device_token", regId));
		try {
			Response response = NetConnection.getInstance().putHttps("/account", values);
			if (response.isOK()) {
				AppData.getInstance().preferencesSettings.setStringForKey(PreferencesSettings.DEVICE_TOKEN, regId);
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		}
		return false;
	}
}
