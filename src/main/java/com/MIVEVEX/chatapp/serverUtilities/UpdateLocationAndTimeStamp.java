/*
 * Reads latitude and longitude from a GPSTracker on the worker thread and sends them as name-value
 * pairs in a PUT to "/account". The Response is reported to the BaseTask listener. A cancelable
 * progress dialog is shown while the request runs. When no response comes back, the user sees a
 * toast asking them to wait before retrying, and the listener is not called.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.GPSTracker;
import com.MIVEVEX.chatapp.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// Sends the device's current location to the account
public class UpdateLocationAndTimeStamp extends BaseTask<Void, Void, Response> {
    private static final String TAG = "UpdateLocationTimeStamp";
    Activity activity;
    ProgressDialog loadingDialog;
    GPSTracker gps;
    NetConnection netConnection;
    UserProfile userProfile;
    MainMenuItem locationMenuItem;
    double latitude;
    double longitude;
    boolean updateNeeded;
    private WeakReference<Activity> weakActivity;

    public UpdateLocationAndTimeStamp(Activity activity) {
        weakActivity = new WeakReference<>(activity);

        // A strong reference taken from the weak one. It feeds the GPS tracker, the toast, and the
        // check in onPostExecute.
        this.activity = weakActivity.get();
        netConnection = NetConnection.getInstance();
        loadingDialog = new ProgressDialog(weakActivity.get());
        Log.i("updateLocationAndTimeStamp", "Constructer finished");
    }

    protected void onPreExecute() {
        loadingDialog.setMessage("Getting Location");
        loadingDialog.setCancelable(true);
        loadingDialog.setTitle("");
        loadingDialog.show();
        // The dialog is configured and shown before BaseTask's own onPreExecute runs.
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(Void... voids) {
        userProfile = AppData.getInstance().userProfile;
        // Set true on every run, so in this code only a missing response leads to the toast below.
        updateNeeded = true;

        // create class object
        gps = new GPSTracker(activity);

        // The coordinates are kept in fields as well as being sent.
        latitude = gps.getLatitude();
        longitude = gps.getLongitude();

        List<NameValuePair> values = new ArrayList<>();
        // Double.toString yields the decimal text, for example 51.5 becomes "51.5".
        values.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
        values.add(new BasicNameValuePair("longitude", Double.toString(longitude)));
        Log.i(TAG, values.toString());

        Response r = null;
        try {
            Log.i(TAG, "Sending put with: " + values.toString());
            // Any exception from the PUT is ignored, which leaves r null.
            r = netConnection.putHttps("/account", values);
        } catch (Exception ex) {/*ignored*/}
        return r;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (activity != null) {
            // The dialog is dismissed only while the activity is known. Dismiss errors are
            // swallowed, and the field is cleared after a successful dismiss.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                } catch (Exception ignored) {

                }
            }
        }
        // A null response means the PUT failed or threw. In that case only the toast is shown, and
        // no listener is called.
        if (response == null || !updateNeeded) {
            Utils.toast("Please wait a little bit before performing another location retrieval", activity);
        } else {
            if (onPostExecuteListener != null) onPostExecuteListener.onFinish(response);
        }
    }

}
