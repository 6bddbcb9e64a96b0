/*
 * Reads the device position through GPSTracker and posts it to the account endpoint as an
 * AsyncTask, reporting the outcome as an integer code. doInBackground checks the location setting
 * and whether the profile wants an update. It then Base64-encodes a latitude/longitude JSON object
 * into a multipart "data" field and posts it, saving the coordinates in the profile on success.
 * onPostExecute shows a toast for some codes, stamps the location time only on success and then
 * runs the post-execute callback. Codes: 1 success, 0 multipart build failed, 2 no location
 * source, 3 post failed, 4 update not required, 5 updates disabled or settings missing.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetURL;
import com.MIVEVEX.chatapp.utils.GPSTracker;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class UpdateLocationTask extends AsyncTask<Void, Void, Integer> {

    public static final String TAG = "UpdateLocationTask";

    private final NetConnection netConnection;
    private final UserProfile userProfile;
    private WeakReference<Activity> weakActivity;
    /**
     * When false, both the no-connection toast in doInBackground and every result toast in
     * onPostExecute are suppressed.
     */
    private boolean showToast = true;
    private Runnable postExecuteRunnable;
    private Runnable preExecuteRunnable;

    public UpdateLocationTask(final Activity activity, UserProfile userProfile) {
        this.userProfile = userProfile;

        weakActivity = new WeakReference<>(activity);

        this.netConnection = NetConnection.getInstance();
    }

    public void showToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        if (preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // check settings
        if (AppData.getInstance() == null) {
            return new Integer(5);
        }
        if (AppData.getInstance().preferencesSettings == null) {
            return new Integer(5);
        }
        // Only a stored "0" disables updates; any other value, including null, lets the task
        // continue, since equals on null is false.
        if ("0".equals(AppData.getInstance().preferencesSettings.getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION))) {
            return new Integer(5);
        }

        // When the profile says no update is required, the task ends with code 4 before any
        // location lookup.
        if (!userProfile.isLocationUpdateRequired(false)) {
            return new Integer(4);
        }
        // If the activity has been collected, no tracker is built and the task ends with code 2,
        // the same as when the tracker cannot get a location.
        Activity activity = weakActivity.get();
        GPSTracker gpsTracker = null;
        if (activity != null) {
            gpsTracker = new GPSTracker(activity);
        }

        if (gpsTracker == null || !gpsTracker.canGetLocation) {
            Log.e(TAG, "Unable to update location: providerName not found!!");
            return new Integer(2);
        }

        double latitude = gpsTracker.getLatitude();
        double longitude = gpsTracker.getLongitude();
        Log.i(TAG, "lat: " + latitude + "long: " + longitude);

        String path = NetURL.updateMyInfo(userProfile.accountID(), userProfile.password());

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("latitude", Double.toString(latitude));
        jsonObject.addProperty("longitude", Double.toString(longitude));

        String locationJSON = jsonObject.toString();
        Log.i(TAG, "locationJSON: " + locationJSON);
        // For latitude 1.5 and longitude 2.0 the encoded text is
        // {"latitude":"1.5","longitude":"2.0"}, with the values as strings. Base64.DEFAULT wraps
        // its output with newlines.
        String encode = Base64.encodeToString(locationJSON.getBytes(), Base64.DEFAULT);

        MultipartEntity multipartEntity = null;
        try {
            multipartEntity = new MultipartEntity();
            multipartEntity.addPart("data", new StringBody(encode));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new Integer(0);
        }

        try {
            String result = netConnection.post(path, multipartEntity, "https://api2.example");
            // The coordinates are stored only after post returns without throwing; the returned
            // text is logged but not checked.
            userProfile.setStringForKey("lat", Double.toString(latitude));
            userProfile.setStringForKey("long", Double.toString(longitude));
            Log.i(TAG, result);
        } catch (final Exception e) {
            // The activity is read again at this point because it may be gone by now. The toast is
            // posted to the UI thread because this code runs in the background.
            final Activity currentActivity = weakActivity.get();
            if (currentActivity != null && showToast) {
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toast(currentActivity.getResources().getString(R.string.no_internet), currentActivity);
                    }
                });
            }
            return new Integer(3);
        }
        return new Integer(1);
    }

    @Override
    protected void onPostExecute(final Integer doInBackgroundResult) {

        Activity myActivity = weakActivity.get();
        if (myActivity != null) {
            if (showToast) {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Codes 2, 3 and 5 have no case here and show nothing; for code 3 the
                        // no-internet toast was already posted from doInBackground.
                        switch (doInBackgroundResult) {
                            case 1: {

                                if (myActivity != null && showToast) {
                                    Utils.toast("Location Updated", myActivity);
                                }
                                break;
                            }
                            case 0: {
                                if (myActivity != null && showToast) {
                                    Utils.toast("Unable to find a provider to update location", myActivity);
                                }
                                break;
                            }
                            case 4: {
                                if (myActivity != null && showToast) {
                                    Utils.toast("Please wait a little bit before performing another location retrieval", myActivity);
                                }
                                break;
                            }
                        }
                    }
                });
            }
        }
        // Only code 1 marks the location time stamp; every other code leaves it unchanged.
        if (doInBackgroundResult == 1) {
            userProfile.markLocationTimeStamp();
        }
        Log.i(TAG, "Update Location result:" + doInBackgroundResult);

        // Runs for every result code, after any toast has been queued.
        if (postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }
    }

    public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
        this.postExecuteRunnable = postExecuteRunnable;
    }

    public void setPreExecuteRunnable(Runnable preExecuteRunnable) {
        this.preExecuteRunnable = preExecuteRunnable;
    }


}
