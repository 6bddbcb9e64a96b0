/*
 * Drives the listings screen's side menu with the helpers of ListingsTestCase. One test clicks
 * each row and checks the list it filters to or the screen it starts. The other fires the
 * announcement alarm by hand and checks the badges and alert marks it leaves on the menu items.
 * Both tests end with the back key, whose quit dialog must be answered before the activity
 * finishes. Menu items are read through the static MainMenuArrayAdapter.findByMenuPosition rather
 * than through a view.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.activities.Settings;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.NetResponse;

import chatserver.ChatServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J18 the sliding menu: where each row leads; back asks before quitting. */
public class MenuTest extends ListingsTestCase {

	/**
	 * Four members are listed and Pat is made a phone profile. The APP row must drop exactly Pat,
	 * leaving three names, and the ONLINE row must bring the count back to four.
	 */
	@Test
	public void eachRowLeadsWhereItsHandlerSays() throws Exception {
		ChatServer.Account phone = member("pat@chat.example", "Pat", 41.8790, -87.6290);
		phone.profile.addProperty("type", "ivr");
		ListingsActivity activity = openListings();
		assertEquals(Arrays.asList("Pat", "Ann", "Bob", "Cat"), names(activity.listItems));

		clickMenu(activity, Position.APP);
		// Both the task type and the names are awaited, so a list still showing the earlier rows
		// cannot satisfy the wait before the APP request has been answered.
		waitFor(() -> activity.getAccountListingsTaskType == NetResponse.GetUserDataType.APP
				&& names(activity.listItems).equals(Arrays.asList("Ann", "Bob", "Cat")));
		clickMenu(activity, Position.ONLINE);
		waitFor(() -> names(activity.listItems).size() == 4);

		// These rows open other screens instead of filtering the list; each click is checked
		// before the next one is made.
		clickMenu(activity, Position.PHONE);
		started(activity, LiveChatActivity.class);
		clickMenu(activity, Position.PROFILE);
		started(activity, MyProfileActivity.class);
		clickMenu(activity, Position.CREDITS_BALANCE);
		started(activity, MainActivity.class);
		clickMenu(activity, Position.SETTINGS);
		started(activity, Settings.class);
		clickMenu(activity, Position.HARDLINE_EVENTS);
		// The events row starts no screen of the app but a VIEW intent for a fixed web address, so
		// its action and data string are checked instead of a class name.
		Intent events = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, events.getAction());
		assertEquals("http://www.chat-events.example/category/events", events.getDataString());

		// back asks first; "No" stays
		activity.onBackPressed();
		// The quit dialog opened by onBackPressed is taken as the latest shown AlertDialog.
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The wait lasts until the dialog is dismissed, so the isFinishing check runs after the
		// negative button's handling.
		waitFor(() -> !quit.isShowing());
		assertFalse(activity.isFinishing());

		// sign out: the server forgets the token, the login screen opens
		clickMenu(activity, Position.SIGNOUT);
		// Sign out asks first as well; only the positive button goes on to finish the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
		started(activity, LoginActivity.class);
	}

	/** The announcements' alarm goes off, and the answer is broadcast. */
	private static void announce(ListingsActivity activity) throws Exception {
		// Finds the scheduled alarm whose saved intent targets AnnouncementReceiver and sends its
		// PendingIntent at once, so the test does not wait for the alarm's time.
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms aimed at other components are skipped; only the first match is sent.
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AnnouncementReceiver.class.getName())) {
				alarm.operation.send();
				return;
			}
		}
		// Reached only when the activity scheduled no alarm for AnnouncementReceiver.
		fail("no announcement alarm");
	}

	/**
	 * Bob hotlists the signed-in member on the server; one announcement round must then raise the
	 * HOTLISTME alert to 1, set the ONLINE badge to "3" and leave VIEWEDME at 0.
	 */
	@Test
	public void theAnnouncementsMarkTheListsThatGotSomethingAndBackQuits() throws Exception {
		ListingsActivity activity = openListings();
		call("POST", "/list/hotlist", bob, "user_id", String.valueOf(me.id));
		announce(activity);
		// The item is fetched once and the same object is polled, so the wait sees the alert
		// change on it.
		MainMenuItem hotlistedMe = MainMenuArrayAdapter.findByMenuPosition(Position.HOTLISTME);
		waitFor(() -> hotlistedMe.getAlert() == 1);
		assertEquals("3", MainMenuArrayAdapter.findByMenuPosition(Position.ONLINE).getBadge());
		assertEquals(0, MainMenuArrayAdapter.findByMenuPosition(Position.VIEWEDME).getAlert());

		// opening the list clears its mark, and the next announcement keeps it clear
		clickMenu(activity, Position.HOTLISTME);
		// The mark is cleared by the click itself, before the hotlist rows arrive.
		assertEquals(0, hotlistedMe.getAlert());
		waitFor(() -> names(activity.listItems).equals(Arrays.asList("Bob")));
		announce(activity);
		// Waiting for the messages task to end makes sure the second announcement's answer has
		// been handled before the alert is checked again.
		waitFor(() -> activity.getNewMessagesTask == null);
		assertEquals(0, hotlistedMe.getAlert());

		activity.onBackPressed();
		// The positive button confirms quitting, which the following wait checks through
		// isFinishing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}
}
