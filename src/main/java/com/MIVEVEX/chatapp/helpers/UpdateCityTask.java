/*
 * Sends a chosen city's coordinates to the account endpoint on a new background thread. When the
 * server answers OK, it stores them in the user profile and notifies an optional listener.
 * saveNewLocation builds the latitude and longitude pairs and issues the PUT. Only an OK response
 * leads it to write the "lat" and "long" keys, mark the location time stamp, set updateSuccessful
 * and call onFinish. The listener runs on that background thread, not the UI thread, and is only
 * called if it is set before the thread reaches that point.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;

import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateCityTask {
    Thread backgroundThread;
    private final UserProfile userProfile;
    private NetConnection netConnection;
    private WeakReference<Activity> weakActivity;
    private boolean updateSuccessful;
    private OnPostExecuteListener listener;

    public UpdateCityTask(Activity activity, UserProfile userProfile) {
        this.userProfile = userProfile;
        this.weakActivity = new WeakReference<>(activity);
        this.netConnection = NetConnection.getInstance();
    }


    public void saveNewLocation(final SearchByCity.City city) {
        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(city.getClat())));
                nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(city.getClong())));
                Response response = null;
                try {
                    // Any exception from the PUT leaves response null, so a failed request stores
                    // nothing and never calls the listener.
                    response = netConnection.putHttps("/account", nameValuePairs);
                } catch (Exception e) {
                }
                if (response != null) {
                    if (response.isOK()) {
                        // String.valueOf and Double.toString give the same text for a double, so
                        // the profile holds exactly the values that were sent.
                        userProfile.setStringForKey("lat", Double.toString(city.getClat()));
                        userProfile.setStringForKey("long", Double.toString(city.getClong()));
                        userProfile.markLocationTimeStamp();
                        UpdateCityTask.this.updateSuccessful = true;
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                }
            }

        });
        backgroundThread.start();
    }

    public void setOnPostExecuteListener(OnPostExecuteListener listener) {
        this.listener = listener;
    }

    public interface OnPostExecuteListener {
        void onFinish();
    }

}
