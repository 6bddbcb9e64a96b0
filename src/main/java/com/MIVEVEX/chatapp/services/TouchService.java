/*
 * Handles each alarm tick from TouchReceiver on a worker thread by sending a PUT to /touch. The
 * next tick is scheduled only when that call reports OK. The loop ends when the device is offline
 * or the request fails. It also ends when no activity is visible and the profile reports an online
 * timeout.
 */
package com.MIVEVEX.chatapp.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;

public class TouchService extends IntentService {
    private static final boolean DEBUG = false;
    private static final String TAG = "TouchService";

    public static NetConnection netConnection = NetConnection.getInstance();
    /**
     * The profile is read once when the service instance is created.
     */
    private UserProfile userProfile = AppData.getInstance().userProfile;

    public TouchService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // While an activity is visible the timeout check is skipped, so ticks continue in the
        // foreground.
        if(!MyApplication.isActivityVisible()) {
            if(userProfile != null && userProfile.isOnlineTimedOut()){
                PendingIntent touchIntent;
                Intent receiverIntent = new Intent(TouchService.this, TouchReceiver.class);
                touchIntent = PendingIntent.getBroadcast(TouchService.this, 1, receiverIntent, 0);
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // This cancels the alarm in the same way as TouchReceiver.stop.
                mgr.cancel(touchIntent);
                return;
            }
        }
        if(!Utils.isOnline(getApplicationContext())){
            TouchReceiver.stop(TouchService.this);
            return;
        }
        try {
            netConnection.setUserAgent(getApplicationContext());
            // A non-OK result stops the loop instead of retrying.
            if(!netConnection.putX("/touch").isOK()){
                TouchReceiver.stop(TouchService.this);
                return;
            }
            TouchReceiver.start(this, TouchReceiver.ALARM_INTERVAL);
        } catch (Exception e) {
            // An exception thrown before start is only logged, and no next alarm is set, so the
            // loop ends.
            e.printStackTrace();
        }
    }
}
