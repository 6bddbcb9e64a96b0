/*
 * Each broadcast runs one fetch on a background thread. The broadcast comes from the alarm or from
 * an intent carrying the receivingLiveConnection extra. The fetch re-arms a one-shot alarm as its
 * last step, so polling goes on only while fetches reach that step. It stops when no session is
 * stored or when the credentials are rejected. receivingLiveConnection is static, so every
 * receiver instance shares it. start and stop agree on request code 2, so only one alarm for this
 * receiver is pending at a time.
 */
package com.MIVEVEX.chatapp.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.AnnouncementActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.commonUtilities.SignOutMultiple;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;

/**
 * Fetches the announcements (Info: the new message and alert counts, a notice, an incoming live
 * request) on an alarm, as TouchReceiver drives the touch, and whenever LiveConnection reports a
 * request. The counts go to the open screens as ANNOUNCEMENT_PROCESSED; a notice opens
 * AnnouncementActivity, an incoming live request LiveConnectionActivity, unless one is already
 * being received.
 */
public class AnnouncementReceiver extends BroadcastReceiver {
	private static final String TAG = "AnnouncementReceiver";
	public static final String ACTION_RESP = "com.MIVEVEX.QuestChatApp.intent.action.ANNOUNCEMENT_PROCESSED";
	public static final long ALARM_INTERVAL = 15 * 1000;

	/**
	 * Set when an incoming live request has been shown; LiveConnection clears it after each of its
	 * requests.
	 */
	private static volatile boolean receivingLiveConnection;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The flag changes only when the extra is present. Alarm intents carry none and leave it
		// as it was.
		if (intent.hasExtra("receivingLiveConnection")) {
			receivingLiveConnection = intent.getBooleanExtra("receivingLiveConnection", false);
		}
		// goAsync keeps the broadcast alive after onReceive returns, so the network fetch can run
		// off the main thread. finish() sits in a finally block, so the broadcast completes even
		// if fetch throws.
		final PendingResult pendingResult = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// onReceive has returned by the time this runs, so the long-lived application
					// context is used for broadcasts, activities and the alarm.
					fetch(context.getApplicationContext());
				} finally {
					pendingResult.finish();
				}
			}
		}).start();
	}

	private void fetch(Context context) {
		UserProfile userProfile = AppData.getInstance().userProfile;
		// Returning here skips start() at the end, so polling stops until something calls start
		// again.
		if (userProfile == null || TextUtils.isEmpty(userProfile.password())) {
			return;
		}
		Info info = null;
		try {
			info = NetConnection.getInstance().getXInfo(NetURL.getOnlineAnnouncements(userProfile.accountID(), userProfile.password()));
		} catch (Exception e) {
			Log.e(TAG, "exception: ", e);
		}
		// A rejected session signs out and returns without re-arming the alarm.
		if (info != null && info.toString().contains("Invalid Credentials")) {
			new SignOutMultiple(context).forceSignOut();
			return;
		}
		// A failed fetch (null) or a reply that is not OK skips all notices but still falls
		// through to start(), so another try follows 15 seconds later.
		if (info != null && info.isOK()) {
			Intent broadcastIntent = new Intent(ACTION_RESP);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage limits the broadcast to receivers in this app.
			broadcastIntent.setPackage(context.getPackageName());
			broadcastIntent.putExtra("responseParcelable", info);
			context.sendBroadcast(broadcastIntent);

			// A notice opens if it has either text or a URL.
			if (!Utils.isEmptyResult(info.getMsg()) || !Utils.isEmptyResult(info.getMsgurl())) {
				Intent notice = new Intent(context, AnnouncementActivity.class);
				// NEW_TASK is needed to start an activity from a context that is not an Activity.
				notice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notice.putExtra("msg", info.getMsg());
				notice.putExtra("msgurl", info.getMsgurl());
				context.startActivity(notice);
			}
			if (info.getLiveRequest() != null && !receivingLiveConnection) {
				// The flag is set before the screen starts, so later fetches open no second live
				// screen until the flag is cleared.
				receivingLiveConnection = true;
				Intent live = new Intent(context, LiveConnectionActivity.class);
				live.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				live.putExtra("accountParcelable", new AccountParcelable(info.getLiveRequest(), -1));
				live.putExtra("requestor", false);
				context.startActivity(live);
			}
		}
		start(context);
	}

	/**
	 * The alarm is one-shot, 15 seconds from now on the elapsed clock. Being ELAPSED_REALTIME
	 * rather than the _WAKEUP type, it does not wake a sleeping device. FLAG_CANCEL_CURRENT
	 * replaces any pending intent with the same request code.
	 */
	public static void start(Context context) {
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent announcementIntent = PendingIntent.getBroadcast(context, 2,
				new Intent(context, AnnouncementReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, announcementIntent);
	}

	public static void stop(Context context) {
		if (context == null)
			return;
		// Request code 2 and the same target class match the PendingIntent made by start, so
		// cancel finds that alarm.
		PendingIntent announcementIntent = PendingIntent.getBroadcast(context, 2,
				new Intent(context, AnnouncementReceiver.class), 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(announcementIntent);
	}
}
