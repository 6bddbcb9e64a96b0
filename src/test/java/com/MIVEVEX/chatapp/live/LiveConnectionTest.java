/*
 * Plays both sides of a live connection in one process, with LiveTestBase's signIn switching which
 * member the app is signed in as. openRequest builds the requestor's screen from a member's
 * profile. incoming fires the announcement receiver and opens the LiveConnectionActivity it starts
 * for the recipient. Screens opened through open are kept in opened, so the first test can destroy
 * them all and check that the pjsua2 Endpoint is gone. The tests cover an accepted call with mute,
 * speaker and hang-up, a cancelled and a timed-out request, a declined request, a busy member, and
 * a Phone stopped before it dials.
 */
package com.MIVEVEX.chatapp.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Phone;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import chatserver.ChatServer;
import chatserver.LiveHandlers;

@RunWith(RobolectricTestRunner.class)
public class LiveConnectionTest extends LiveTestBase {
	/**
	 * Controllers of the screens opened through open, kept so a test can take them through pause,
	 * stop and destroy.
	 */
	private final List<ActivityController<LiveConnectionActivity>> opened = new ArrayList<>();

	/** The requestor's screen, opened as a live button opens it for the member shown. */
	private LiveConnectionActivity openRequest(ChatServer.Account to) {
		// The server profile is parsed as a list reply would be; account_id is then set from the
		// account's id.
		NetResponse.Account account = new Gson().fromJson(to.profile, NetResponse.Account.class);
		account.account_id = String.valueOf(to.id);
		Intent intent = new Intent(app, LiveConnectionActivity.class);
		// The list index passed to the parcelable is 0.
		intent.putExtra("accountParcelable", new AccountParcelable(account, 0));
		intent.putExtra("requestor", true);
		return open(intent);
	}

	private LiveConnectionActivity open(Intent intent) {
		// The controller is recorded before setup, so a screen is listed in opened even if its
		// setup fails.
		ActivityController<LiveConnectionActivity> controller = Robolectric.buildActivity(LiveConnectionActivity.class, intent);
		opened.add(controller);
		return controller.setup().get();
	}

	private LiveConnectionActivity request(ChatServer.Account to) throws Exception {
		final LiveConnectionActivity activity = openRequest(to);
		// The status line starting with "Sending request" shows the request has gone out.
		waitFor(() -> text(activity, R.id.live_connection_message).startsWith("Sending request"));
		return activity;
	}

	/** The recipient's screen, which the announcements open for the request they carry. */
	private LiveConnectionActivity incoming() throws Exception {
		app.sendBroadcast(new Intent(app, AnnouncementReceiver.class)); // the announcements' alarm
		// A one-element array lets the lambda pass the found intent out.
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			// Started activities are drained one per wait round; ones for other screens are
			// skipped.
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent().getClassName().equals(LiveConnectionActivity.class.getName())) {
				started[0] = intent;
			}
			return started[0] != null;
		});
		// The default true makes a missing requestor extra fail this check.
		assertFalse(started[0].getBooleanExtra("requestor", true));
		return open(started[0]);
	}

	private static String text(LiveConnectionActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(LiveConnectionActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for the dialog with the message and presses its OK. */
	private static void confirm(String message) throws Exception {
		// Waits until the latest dialog shows exactly this message; String.valueOf turns the shown
		// message into a string for the comparison.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs on the main looper whatever pressing OK posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The screen size is fixed at 360 by 640 dp at xhdpi, so the layout check on the profile's
	 * side button uses known dimensions.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void acceptedRequestConnectsBothSidesAndAHangUpEndsBoth() throws Exception {
		ChatServer.Account ann = member("Ann", "app"), bob = member("Bob", "app");
		// Ann and Bob differ by 0.1 degree of latitude on the same longitude, about 11.1 km or 6.9
		// miles, which both screens must show as "6.9 mi".
		ann.profile.addProperty("latitude", "51.5");
		ann.profile.addProperty("longitude", "0");
		bob.profile.addProperty("latitude", "51.6");
		bob.profile.addProperty("longitude", "0");
		signIn(ann);
		// Bob's profile: its live button opens the request
		Intent toProfile = new Intent(app, ProfileActivity.class).putExtra("accountID", String.valueOf(bob.id))
				.putExtra("accountType", "user");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, toProfile).setup().get();
		// The profile loads after setup, so the test waits until the live button exists and has a
		// click listener.
		waitFor(() -> profile.findViewById(R.id.profile_ivr_live_connect) != null
				&& profile.findViewById(R.id.profile_ivr_live_connect).hasOnClickListeners());
		profile.findViewById(R.id.profile_ivr_live_connect).performClick();
		Intent liveButton = shadowOf(profile).getNextStartedActivity();
		assertTrue(liveButton.getBooleanExtra("requestor", false));
		final LiveConnectionActivity requestor = open(liveButton);
		waitFor(() -> text(requestor, R.id.live_connection_message).startsWith("Sending request"));
		assertTrue(shown(requestor, R.id.live_connection_cancel));
		// The countdown starts at 60, the value LiveHandlers.TIMEOUT is reset to in the other
		// test.
		assertEquals("60", text(requestor, R.id.live_connection_countdown));
		assertEquals("6.9 mi", text(requestor, R.id.profile_top_info2));
		// the profile's last side button shows whole, above its status strip
		Rect block = new Rect(), strip = new Rect();
		requestor.findViewById(R.id.profile_block).getGlobalVisibleRect(block);
		requestor.findViewById(R.id.profile_bottom_panel).getGlobalVisibleRect(strip);
		// A visible rectangle as tall as the view means the button is not clipped, and its bottom
		// must not pass the top of the status strip.
		assertTrue(block.height() == requestor.findViewById(R.id.profile_block).getHeight() && block.bottom <= strip.top);

		signIn(bob);
		final LiveConnectionActivity recipient = incoming();
		assertEquals("Ann wants to talk to you live", text(recipient, R.id.live_connection_message));
		waitFor(() -> shown(recipient, R.id.profile_top_info1));
		assertEquals("6.9 mi", text(recipient, R.id.profile_top_info2)); // the caller's distance from me
		assertTrue(shown(recipient, R.id.live_connection_request_container));
		waitFor(() -> LiveHandlers.liveRequest(serverRule.server, bob) == null); // acknowledged: no longer announced

		signIn(ann);
		// Ann's screen learns through a status poll that Bob's side received the request.
		poll();
		assertEquals("Request received. Waiting for an answer…", text(requestor, R.id.live_connection_message));

		signIn(bob);
		recipient.findViewById(R.id.live_connection_accept).performClick();
		// Accepting starts a service on the recipient's side, which the wait checks.
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);

		signIn(ann);
		poll(); // ACCEPTED: the requestor connects and places the call
		waitFor(() -> text(requestor, R.id.live_connection_message).equals("Connected"));
		assertTrue(shown(requestor, R.id.live_connection_container));
		assertFalse(shown(requestor, R.id.live_connection_cancel));

		signIn(bob);
		poll(); // CONNECTED: the recipient places the call
		waitFor(() -> text(recipient, R.id.live_connection_message).equals("Connected"));
		assertTrue(shown(recipient, R.id.live_connection_container));

		// both calls run in this one process: the stand-in's current endpoint is one of them
		for (LiveConnectionActivity side : new LiveConnectionActivity[] {requestor, recipient}) {
			side.findViewById(R.id.live_connection_mute).performClick();
		}
		// Each side's mute button is pressed, so the shared endpoint's input volume must reach 0
		// whichever call it holds, and 100 after both are pressed again.
		assertEquals(0, Endpoint.instance().audDevManager().getInputVolume());
		for (LiveConnectionActivity side : new LiveConnectionActivity[] {requestor, recipient}) {
			side.findViewById(R.id.live_connection_mute).performClick();
		}
		assertEquals(100, Endpoint.instance().audDevManager().getInputVolume());
		recipient.findViewById(R.id.live_connection_speaker).performClick();
		// The speaker button turns on the AudioManager's speakerphone.
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		signIn(ann);
		requestor.findViewById(R.id.live_connection_hangup).performClick();
		waitFor(requestor::isFinishing);

		signIn(bob);
		// Bob's status poll brings the ended state, which shows the dialog confirmed below.
		poll();
		confirm("The live connection has ended");
		assertTrue(recipient.isFinishing());
		// Destroying every opened screen must stop both phones, leaving no Endpoint instance.
		for (ActivityController<LiveConnectionActivity> screen : opened) {
			screen.pause().stop().destroy();
		}
		assertNull(Endpoint.instance()); // both phones stopped
	}

	/**
	 * Ann's request to Bob is cancelled before Bob answers, so accepting it afterwards only shows
	 * that it is gone.
	 */
	@Test
	public void cancelledRequestClosesTheScreenAndCanNoLongerBeAccepted() throws Exception {
		ChatServer.Account ann = member("Ann", "app"), bob = member("Bob", "app"), cid = member("Cid", "app");
		signIn(ann);
		final LiveConnectionActivity requestor = request(bob);
		// The request's conn_auth value, read from the server's pending request for Bob.
		String auth = LiveHandlers.liveRequest(serverRule.server, bob).get("conn_auth").getAsString();
		shadowOf(Looper.getMainLooper()).idle(); // the screen's first status poll
		// No log line under the StatusServiceReceiver tag may contain that value.
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("StatusServiceReceiver")) {
			assertFalse(line.msg, line.msg.contains(auth));
		}
		signIn(bob);
		LiveConnectionActivity recipient = incoming();

		signIn(ann);
		requestor.findViewById(R.id.live_connection_cancel).performClick();
		waitFor(requestor::isFinishing);

		signIn(bob);
		recipient.findViewById(R.id.live_connection_accept).performClick();
		confirm("This live request is no longer available");
		assertTrue(recipient.isFinishing());

		// a request left unanswered is cancelled when its countdown ends
		LiveHandlers.TIMEOUT = 2;
		try {
			signIn(ann);
			final LiveConnectionActivity unanswered = request(cid);
			assertEquals("2", text(unanswered, R.id.live_connection_countdown));
			waitFor(() -> {
				// Each wait round moves the main looper's clock on by one second, so the 2-second
				// countdown runs out after about two rounds.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				return unanswered.isFinishing();
			});
			// The timed-out request must also be gone from the server.
			assertNull(LiveHandlers.liveRequest(serverRule.server, cid));
		} finally {
			LiveHandlers.TIMEOUT = 60;
		}
	}

	/**
	 * Cid asks for Bob while Ann's request to Bob is pending, so Cid's screen must report Bob busy
	 * and close; Bob then declines Ann's request.
	 */
	@Test
	public void rejectedRequestAndBusyMemberAreShownToTheRequestor() throws Exception {
		ChatServer.Account ann = member("Ann", "app"), bob = member("Bob", "app"), cid = member("Cid", "app");
		signIn(ann);
		LiveConnectionActivity requestor = request(bob);
		signIn(cid);
		LiveConnectionActivity second = openRequest(bob);
		confirm("Bob is busy with another live connection");
		assertTrue(second.isFinishing());

		signIn(bob);
		LiveConnectionActivity recipient = incoming();
		recipient.findViewById(R.id.live_connection_reject).performClick();
		waitFor(recipient::isFinishing);

		signIn(ann);
		poll();
		// Ann's next status poll brings the decline, shown in a dialog before her screen finishes.
		confirm("The live request was declined");
		assertTrue(requestor.isFinishing());
	}

	@Test
	public void aPhoneStoppedBeforeItDialedShutsItsLibraryDown() {
		// Creating a Phone with no-op callbacks is enough for an Endpoint to exist, as the next
		// line asserts.
		Phone phone = new Phone(app, "Ann", "1") {
			@Override public void onReady() {}
			@Override public void onConnect() {}
			@Override public void onDisconnect() {}
		};
		assertTrue(Endpoint.instance() != null);
		// Stopping before any call was placed must still shut the endpoint down.
		phone.stop();
		assertNull(Endpoint.instance());
	}
}
