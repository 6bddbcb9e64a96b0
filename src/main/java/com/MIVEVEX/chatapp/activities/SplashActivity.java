/*
 * Shows a splash screen, prepares the shared AppData state, and after a fixed delay routes the
 * user either to the listings screen or to the login screen. onCreate fills AppData with the last
 * activity time, the network user agent and the device date format. onResume then schedules the
 * routing, which reads that state. When a password is stored and every required permission is
 * granted, StartUpCall runs in the background and ListingsActivity opens at the same time.
 * StartUpCall posts the account credentials and stores the returned server IP and port in AppData.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class SplashActivity extends Activity {
	private static String TAG = "SplashActivity";
    /**
     * Delay in milliseconds before routing (2000 ms = 2 s).
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;
    private NetConnection netConnection = NetConnection.getInstance();
	private String noInternet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
		// Kept on the outer instance so StartUpCall.onPostExecute can show it without its own
		// resource lookup.
		noInternet = getResources().getString(R.string.no_internet);

		// Must run before the delayed routing, because switchToMainActivity and StartUpCall both
		// read AppData.getInstance().
		initAppData();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Created on the main thread, so the posted runnable also runs there once
        // SPLASH_DISPLAY_LENGTH has passed; each onResume posts another one.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Finishing first keeps the splash out of the back stack, so pressing back on the
                // next screen does not return here.
                SplashActivity.this.finish();
                switchToMainActivity();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initAppData() {
        AppData.setup(this);
		AppData.getInstance().userProfile.markLastActivityTime();

		// A user-agent failure is only logged; startup carries on with whatever value
		// NetConnection already holds.
		try {
			NetConnection.getInstance().setUserAgent(this);
			Log.d(TAG, "user-agent: " + NetConnection.getInstance().userAgent);
		} catch (Exception e) {
			Log.e(TAG,"unable to set user agent in NetConnection");
			e.printStackTrace();
		}
		
		AppData.getInstance().userProfile.setDeviceDateFormat(this);//get device's date format
    }



	private void switchToMainActivity() {
		AppData appData = AppData.getInstance();

		// TextUtils.isEmpty is true for both null and "", so a missing password counts as not
		// logged in.
		boolean userIsNotLoggedIn = TextUtils.isEmpty(appData.userProfile.password());
		Log.d(TAG,"userIsNotLoggedIn " + userIsNotLoggedIn + "  checkpermission" + checkPermissions());
		// Both conditions are needed: with a stored password but one permission denied, the user
		// still goes to LoginActivity.
		if(!TextUtils.isEmpty(appData.userProfile.password()) && checkPermissions()){
			userIsLoggedIn();
		}
		else {
			userIsNotLoggedIn();
		}

	}

	/**
	 * Returns false at the first permission not granted; an empty RequiredPermissions array yields
	 * true.
	 */
	private boolean checkPermissions(){
		for(int i=0; i<Constants.RequiredPermissions.length; i++) {
			if (ContextCompat.checkSelfPermission(getBaseContext(), Constants.RequiredPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;

	}

	private void userIsLoggedIn() {
		Log.d(TAG,"userIsLoggedIn");
		// The task is not awaited, so ListingsActivity starts before the server address has been
		// stored.
		new StartUpCall(this).execute();
		startActivity(new Intent(this, ListingsActivity.class));
	}

	private void userIsNotLoggedIn() {
		Log.d(TAG,"userIsNotLoggedIn");
		startActivity(new Intent(this, LoginActivity.class));
	}



	public class StartUpCall extends AsyncTask<Void, Void, Integer> {
		private final static int SUCCESS = 1;
		private final static int ERROR_SERVER = 2;
		private final static int ERROR_INTERNET = 3;
		/**
		 * Held weakly so the pending task does not keep the already-finished splash activity
		 * alive.
		 */
		private WeakReference<Activity> weakActivity;

		public StartUpCall(Activity activity) {
			weakActivity = new WeakReference<Activity>(activity);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			UserProfile userProfile = AppData.getInstance().userProfile;
			String passwordMd5Code = userProfile.password();
			String accountId = userProfile.accountID();
			String url = NetURL.getStart(passwordMd5Code);

			MultipartEntity multipartEntity = new MultipartEntity();
			// Stays ERROR_SERVER on JSON or cast failures; only network-type exceptions switch it
			// to ERROR_INTERNET.
			int action = ERROR_SERVER;
			try {
				multipartEntity.addPart("acct", new StringBody(accountId));
				multipartEntity.addPart("md5Pass", new StringBody(passwordMd5Code));
				multipartEntity.addPart("format", new StringBody("json"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				String result = netConnection.post(url, multipartEntity, "http://api2.chat.example");
				// The reply must be a JSON array whose first element is an object with string keys
				// "i" and "p". A top-level object throws ClassCastException and ends as
				// ERROR_SERVER. An empty array makes optJSONObject(0) return null, and the
				// resulting NullPointerException is reported as ERROR_INTERNET.
				JSONArray parser = (JSONArray) new JSONTokener(result).nextValue();
				String ip = parser.optJSONObject(0).getString("i");
				String port = parser.optJSONObject(0).getString("p");
				AppData.getInstance().setGreetServerIP(ip);
				AppData.getInstance().setGreetServerPort(port);
				Log.i(TAG, "AppData.getInstance(): " + AppData.getInstance().getGreetServerIP() + ":" + AppData.getInstance().getGreetServerPort());
				action = SUCCESS;
			} catch (SocketException e) {
				e.printStackTrace();
				action = ERROR_INTERNET;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				action = ERROR_INTERNET;
			} catch (NullPointerException e) {
				e.printStackTrace();
				action = ERROR_INTERNET;
			} catch (ClassCastException e) {
				e.printStackTrace();
			}

			return action;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only ERROR_INTERNET gives visible feedback; SUCCESS and ERROR_SERVER do nothing
			// further.
			switch (result) {
			case SUCCESS:
				break;
			case ERROR_SERVER:
				break;
			case ERROR_INTERNET:
				// The activity may already have been collected; in that case the toast is skipped.
				Activity activity = weakActivity.get();
				if (activity != null) {
					Utils.toast(noInternet, activity);
				}
				break;
			}
		}

	}
}
