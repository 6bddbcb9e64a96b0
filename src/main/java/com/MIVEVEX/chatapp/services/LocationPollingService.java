/*
 * Runs as an IntentService, so each request is handled on a worker thread, one at a time. A
 * scheduled run arms the next poll before deciding whether to act, so the chain goes on even
 * through skipped runs; only a missing session breaks it. The server is updated first, and the
 * local position is stored only after the reply is OK. Every run that gets past its checks ends
 * with one showLocationToast broadcast. That broadcast carries a message plus the success and
 * manual flags.
 */
package com.MIVEVEX.chatapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.GPSTracker;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the device's position to the account (PUT /account, as UpdateLocationAndTimeStamp does),
 * keeps it as lat/long with the time of the update, and tells the open screens through
 * showLocationToast. A poll the user asked for ("locationPollManually") always runs; the others
 * follow the update-my-location setting and the wait between updates, and set the next poll
 * through LocationPollingBroadcastReceiver.
 */
public class LocationPollingService extends IntentService {
	private static final String TAG = "LocationPollingService";
	public static final String ACTION_RESP = "com.MIVEVEX.QuestChatApp.showLocationToast";

	public LocationPollingService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		// Returning before the re-arm at 799 ends the scheduled chain until
		// LocationPollingBroadcastReceiver.start is called again.
		if (userProfile == null || TextUtils.isEmpty(userProfile.password())) {
			return;
		}
		// A null intent counts as a scheduled poll.
		boolean manual = intent != null && intent.getBooleanExtra("locationPollManually", false);
		if (!manual) {
			// Re-arming comes first, so a run skipped by the checks below still schedules the next
			// one 15 minutes later.
			LocationPollingBroadcastReceiver.start(this);
			// Only the exact value "0" turns polling off. With the setting on, a scheduled run
			// still skips while a position is stored and the last update was at most a minute ago.
			if ("0".equals(AppData.getInstance().preferencesSettings.getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION))
					|| !userProfile.isLocationUpdateRequired(false)) {
				return;
			}
		}

		Intent broadcastIntent = new Intent(ACTION_RESP);
		broadcastIntent.setPackage(getPackageName());
		boolean successful = false;
		GPSTracker gps = new GPSTracker(this);
		// Without a location, successful stays false and only the not-found message is sent.
		if (!gps.canGetLocation) {
			broadcastIntent.putExtra("locationPollServiceToastMessage", getString(R.string.location_not_found));
		} else {
			String latitude = Double.toString(gps.getLatitude());
			String longitude = Double.toString(gps.getLongitude());
			List<NameValuePair> values = new ArrayList<NameValuePair>();
			values.add(new BasicNameValuePair("latitude", latitude));
			values.add(new BasicNameValuePair("longitude", longitude));
			try {
				// Any exception, including one from a missing reply, is caught and leaves
				// successful false.
				Response response = NetConnection.getInstance().putHttps("/account", values);
				successful = response.isOK();
			} catch (Exception e) {
				Log.e(TAG, "exception: ", e);
			}
			// The local position and its time change only after the server accepted it, so the
			// next wait check counts from a confirmed update.
			if (successful) {
				userProfile.setStringForKey("lat", latitude);
				userProfile.setStringForKey("long", longitude);
				userProfile.markLocationTimeStamp();
				broadcastIntent.putExtra("locationPollServiceToastMessage", getString(R.string.location_updated));
			} else {
				// Every failed request is reported with the no-internet message, whatever the
				// cause.
				broadcastIntent.putExtra("locationPollServiceToastMessage", getString(R.string.no_internet));
			}
		}
		// These extras are always set, so receivers can read them without checking whether they
		// exist.
		broadcastIntent.putExtra("locationPollSuccessful", successful);
		broadcastIntent.putExtra("locationPollManually", manual);
		sendBroadcast(broadcastIntent);
	}
}
