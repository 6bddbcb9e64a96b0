/*
 * Drives a repeating keep-alive loop. The start methods arm a one-shot alarm that fires this
 * receiver about ten seconds later, and onReceive hands the extras to TouchService. TouchService
 * re-arms the alarm after a successful request. Every alarm uses the same PendingIntent identity,
 * so FLAG_CANCEL_CURRENT replaces a pending alarm and stop can cancel it.
 */
package com.MIVEVEX.chatapp.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;

public class TouchReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = false;
    private static final String TAG = "TouchReceiver";

    //Intervals
    public static final long ALARM_INTERVAL = 10 * 1000;
    /**
     * This is computed once at class load, so it is a fixed moment rather than a delay. Neither
     * two-argument start reads its start parameter; both schedule ALARM_INTERVAL (10,000 ms) from
     * now.
     */
    public static final long ALARM_START = SystemClock.elapsedRealtime() + 2 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two extras are forwarded to TouchService.
        String accountID = intent.getStringExtra("accountID");
        String password = intent.getStringExtra("password");

        Intent newIntent = new Intent(context, TouchService.class);
        newIntent.putExtra("accountID", accountID);
        newIntent.putExtra("password", password);
        context.startService(newIntent);
    }

    /**
     * This delegates with ALARM_START, which the two-argument form ignores.
     */
    public static void start(Activity activity) {
        start(activity, ALARM_START);
    }

    public static void start(Activity activity, Long start) {
        AppData appData = AppData.getInstance();
        UserProfile userProfile = appData.userProfile;
        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(activity, TouchReceiver.class);
        // Without a profile, nothing is scheduled and any existing alarm is left in place.
        if(userProfile != null){
            try {
                receiverIntent.putExtra("accountID", userProfile.accountID());
                receiverIntent.putExtra("password", userProfile.password());
                // Request code 1 with an explicit component matches the PendingIntent that stop
                // and TouchService build. FLAG_CANCEL_CURRENT discards the old one so the new
                // extras take effect.
                PendingIntent touchIntent = PendingIntent.getBroadcast(activity, 1, receiverIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // ELAPSED_REALTIME does not wake the device, so a sleeping device receives the
                // alarm when it next wakes. set fires once, so the loop continues only if start is
                // called again.
                mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, touchIntent);
            }catch (RuntimeException e){
                Log.e(TAG, "runtimeexception", e);
            }
        }
    }

    /**
     * This is the Context form of start, which TouchService calls to reschedule itself.
     */
    public static void start(Context context, Long start) {
        AppData appData = AppData.getInstance();
        UserProfile userProfile = appData.userProfile;
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent receiverIntent = new Intent(context, TouchReceiver.class);
        if(userProfile != null){
            try {
                receiverIntent.putExtra("accountID", userProfile.accountID());
                receiverIntent.putExtra("password", userProfile.password());
                PendingIntent touchIntent = PendingIntent.getBroadcast(context, 1, receiverIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, touchIntent);
            }catch (RuntimeException e){
                Log.e(TAG, "runtimeexception", e);
            }
        }
    }

    public static void stop(Context context) {
        if (context == null)
            return;
        Intent receiverIntent = new Intent(context, TouchReceiver.class);
        // Intent matching ignores extras, so this PendingIntent matches the one that start
        // scheduled with account extras.
        PendingIntent touchIntent = PendingIntent.getBroadcast(context, 1, receiverIntent, 0);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(touchIntent);
    }
}
