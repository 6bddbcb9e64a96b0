package com.MIVEVEX.chatapp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * The alarm of the periodic location poll: each one starts LocationPollingService.
 * PowerStateReceiver disables this receiver, and so the polling, while the battery is low and the
 * device is not charging.
 */
public class LocationPollingBroadcastReceiver extends BroadcastReceiver {
	public static final long ALARM_INTERVAL = 15 * 60 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, LocationPollingService.class));
	}

	public static void start(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pollIntent = PendingIntent.getBroadcast(context, 3,
				new Intent(context, LocationPollingBroadcastReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pollIntent);
	}
}
