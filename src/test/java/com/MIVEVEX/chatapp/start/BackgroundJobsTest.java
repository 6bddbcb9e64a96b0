/*
 * Tests the app's background jobs with Robolectric's shadows of the alarm manager, services,
 * broadcasts, location and package manager, against the test server that ServerRule starts.
 * Opening the listings screen schedules alarms for the touch and announcement receivers. Firing
 * the touch alarm starts TouchService, whose run updates the account's last-seen time on the
 * server and schedules the next touch, while a refused token leaves no touch alarm. The location
 * service reports through a broadcast, battery broadcasts toggle the polling receiver, and push
 * registration reaches the server on the second start of the listings.
 */
package com.MIVEVEX.chatapp.start;

import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.gcm.ServerUtilities;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.LocationPollingBroadcastReceiver;
import com.MIVEVEX.chatapp.services.LocationPollingService;
import com.MIVEVEX.chatapp.services.TouchReceiver;
import com.MIVEVEX.chatapp.services.TouchService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import chatserver.ChatServer;

/** The jobs that run behind the screens: touch (J7), location polling (J9), push registration (J10). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void touchKeepsTheAccountOnlineWhileAScreenIsOpen() throws Exception {
		ChatServer.Account me = server.signIn("ann@example.com", "secret", "Ann", 2);
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		Robolectric.buildActivity(ListingsActivity.class).setup();
		// Building the listings screen marks the app visible and schedules both alarms later than
		// the current elapsed-realtime clock.
		assertTrue(MyApplication.isActivityVisible());
		ShadowAlarmManager.ScheduledAlarm touch = alarm(TouchReceiver.class);
		assertTrue(touch.triggerAtTime > SystemClock.elapsedRealtime());
		assertTrue(alarm(AnnouncementReceiver.class).triggerAtTime > SystemClock.elapsedRealtime());

		// Started services are drained first, so the next one read after the alarm fires is the
		// touch service.
		while (shadowOf(app).getNextStartedService() != null) {
			// the listings' location poll
		}
		// Sending the alarm's PendingIntent delivers the broadcast, and idling the main looper
		// lets TouchReceiver run and start TouchService.
		touch.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(TouchService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run a started service by itself, so the service is built from the
		// captured intent and its intent handled directly.
		Robolectric.buildIntentService(TouchService.class, service).create().handleIntent();
		assertTrue(me.lastSeen > 0);
		// After the handled touch, a later touch must be scheduled again.
		assertTrue(alarm(TouchReceiver.class).triggerAtTime > SystemClock.elapsedRealtime());
	}

	@Test
	public void aTouchTheServerRefusesEndsTheCycle() throws Exception {
		server.signIn("ann@example.com", "secret", "Ann", 2);
		// The cycle is started directly, without a screen; once the server drops the current
		// token, handling one touch leaves no TouchReceiver alarm.
		TouchReceiver.start(app, TouchReceiver.ALARM_INTERVAL);
		assertNotNull(alarm(TouchReceiver.class));
		server.server.dropToken(AppData.getInstance().userProfile.password());
		Robolectric.buildIntentService(TouchService.class, new Intent(app, TouchService.class)).create().handleIntent();
		assertNull(alarm(TouchReceiver.class));
	}

	@Test
	public void locationPollSendsTheFixAndTellsTheScreens() throws Exception {
		ChatServer.Account me = server.signIn("ann@example.com", "secret", "Ann", 2);
		// The same intent is used for both runs, so only the location provider state differs
		// between them.
		Intent manual = new Intent(app, LocationPollingService.class).putExtra("locationPollManually", true);
		Robolectric.buildIntentService(LocationPollingService.class, manual).create().handleIntent();
		// With no provider enabled and no last known fix, the service broadcasts a failure that
		// carries the toast text.
		Intent told = lastBroadcast(LocationPollingService.ACTION_RESP);
		assertFalse(told.getBooleanExtra("locationPollSuccessful", true));
		assertEquals("Unable to find your location", told.getStringExtra("locationPollServiceToastMessage"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.12);
		// A GPS provider is enabled and given a last known location, so the second run finds a
		// fix, sends it to the server and stores it in the profile, after which
		// isLocationUpdateRequired reads false.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Robolectric.buildIntentService(LocationPollingService.class, manual).create().handleIntent();
		told = lastBroadcast(LocationPollingService.ACTION_RESP);
		assertTrue(told.getBooleanExtra("locationPollSuccessful", false));
		assertEquals("51.5", me.profile.get("latitude").getAsString());
		assertEquals("-0.12", AppData.getInstance().userProfile.longitude());
		assertFalse(AppData.getInstance().userProfile.isLocationUpdateRequired());
	}

	@Test
	public void lowBatteryStopsThePollingUntilCharging() {
		// The static battery and charging flags are set first, so the broadcasts below start from
		// a known state.
		MyApplication.batteryIsOkay = true;
		MyApplication.deviceIsCharging = false;
		ComponentName poll = new ComponentName(app, LocationPollingBroadcastReceiver.class);
		// ACTION_BATTERY_LOW disables the polling receiver component and ACTION_POWER_CONNECTED
		// enables it again; each broadcast is followed by idling the main looper so the receivers
		// run before the check.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(poll));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(poll));
	}

	@Test
	public void pushRegistrationIdReachesTheServerOnTheNextStart() throws Exception {
		ChatServer.Account me = server.signIn("ann@example.com", "secret", "Ann", 2);
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		Robolectric.buildActivity(ListingsActivity.class).setup();
		// The first start yields a registration id but no server registration yet; the second
		// start sends the id, which waitFor polls for, and the server stores it as device_token.
		String regId = GCMRegistrar.getRegistrationId(app);
		assertFalse(regId.isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
		Robolectric.buildActivity(ListingsActivity.class).setup();
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
		assertEquals(regId, me.profile.get("device_token").getAsString());

		// a server that refuses the token leaves the device unregistered
		AppData.getInstance().userProfile.setStringForKey("pass", "unknown");
		GCMRegistrar.setRegisteredOnServer(app, false);
		assertFalse(ServerUtilities.register(app, regId));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	/**
	 * Matches the receiver by the class name in each alarm's saved intent; returns null when no
	 * such alarm is scheduled, which the refused-touch test asserts on.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Scans every broadcast sent so far and keeps the last one with this action, so a later run
	 * overrides an earlier one; returns null when none matches.
	 */
	private Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				last = intent;
			}
		}
		return last;
	}
}
