/*
 * Drives the signed-in part of the app under Robolectric against a local chat server held by the
 * ServerRule field. Each test signs an account in, builds a real activity or fires a receiver, and
 * checks the screens opened, the broadcasts sent and the state left in AppData. The shared state
 * is the AppData singleton's userProfile, whose password() value serves as the session token:
 * tests read it, swap it through setStringForKey("pass", ...) to act as another account, and put
 * it back. Server work finishes later, so the tests wait on waitFor conditions and idle the main
 * looper before asserting.
 */
package com.MIVEVEX.chatapp.start;

import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.ServerRule;
import com.MIVEVEX.chatapp.activities.AnnouncementActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.LoginActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.ResponseReceiverInProfile;
import com.MIVEVEX.QuestChatApp.R;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import chatserver.ChatServer;

/** Sign out (J6) and the announcements (J8). */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * Robolectric's application; its shadow records granted permissions and the activities started
	 * from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void signOutFromTheMenuEndsTheSession() throws Exception {
		server.signIn("ann@example.com", "secret", "Ann", 2);
		// Granted up front so the listings screen starts as it would for a user who has already
		// allowed the required permissions.
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		// Kept so the token can be replayed after sign-out to show the server no longer accepts
		// it.
		String token = AppData.getInstance().userProfile.password();
		ListView menu = listings.findViewById(R.id.menu_list);
		// Finds the sign-out row by its position tag instead of a fixed index, so a reordered menu
		// still finds it; a null view is enough because performItemClick only hands the view on to
		// the listener.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MainMenuItem) menu.getAdapter().getItem(i)).getPosition() == MainMenuItem.Position.SIGNOUT) {
				menu.performItemClick(null, i, i);
			}
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login screen is started only after confirming the dialog has its effect, so the test
		// waits for a started activity instead of checking at once.
		waitFor(() -> shadowOf(listings).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(listings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(listings.isFinishing());
		// Sign-out blanks the local token, while the e-mail stays in the "email" preferences so
		// the login form can show it again.
		assertEquals("", AppData.getInstance().userProfile.password());
		assertEquals("ann@example.com", app.getSharedPreferences("email", Context.MODE_PRIVATE).getString("userEmail", null));

		// Putting the old token back and calling /account proves the server invalidated it: the
		// answer is an error, not the account.
		AppData.getInstance().userProfile.setStringForKey("pass", token);
		assertEquals("Invalid Credentials", NetConnection.getInstance().getX("/account").getError());
	}

	@Test
	public void aNewMessageCountShowsOnTheScreensInboxBadge() throws Exception {
		server.signIn("ann@example.com", "secret", "Ann", 2);
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		// onReceive is called directly with the totals JSON; new_msg_count arrives as the string
		// "3" and ends up as the badge text.
		new ResponseReceiverInProfile().onReceive(listings, new Intent(ResponseReceiverInProfile.ACTION_RESP)
				.putExtra("getOnlineTotals", "{\"new_msg_count\":\"3\"}"));
		TextView badge = listings.findViewById(R.id.new_messages_badge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
	}

	@Test
	public void unknownTokenSignsTheUserOut() throws Exception {
		server.signIn("ann@example.com", "secret", "Ann", 2);
		// The server forgets the token the app still holds, so the app's next request is refused
		// as for an expired session.
		server.server.dropToken(AppData.getInstance().userProfile.password());
		// An explicit intent reaches AnnouncementReceiver without any registration, starting its
		// poll of the server.
		app.sendBroadcast(new Intent(app, AnnouncementReceiver.class));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// With FLAG_ACTIVITY_CLEAR_TASK the login screen replaces the whole task, so Back cannot
		// return to a signed-out screen.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("", AppData.getInstance().userProfile.password());
	}

	@Test
	public void announcementsCarryCountsNoticesAndLiveRequests() throws Exception {
		ChatServer.Account bob = server.signIn("bob@example.com", "secret", "Bob", 2);
		ChatServer.Account ann = server.signIn("ann@example.com", "secret", "Ann", 2);
		server.logIn(ann);
		String annToken = AppData.getInstance().userProfile.password();
		// Bob writes to Ann, asks her for a live connection and hotlists her
		AppData.getInstance().userProfile.setStringForKey("pass", server.server.newToken(bob));
		MultipartEntity message = new MultipartEntity();
		message.addPart("type", new StringBody("text"));
		message.addPart("data", new StringBody("hi"));
		message.addPart("to", new StringBody(Integer.toString(ann.id)));
		assertTrue(NetConnection.getInstance().postHttps("/message", message).isOK());
		MultipartEntity live = new MultipartEntity();
		live.addPart("action", new StringBody("ADD"));
		live.addPart("user_id", new StringBody(Integer.toString(ann.id)));
		live.addPart("type", new StringBody("app"));
		assertTrue(NetConnection.getInstance().postXLiveConnection("/live_conn", live, "https://api2.chat-host.example").isOK());
		MultipartEntity hotlist = new MultipartEntity();
		hotlist.addPart("user_id", new StringBody(Integer.toString(ann.id)));
		assertTrue(NetConnection.getInstance().postX("/list/hotlist", hotlist, "https://api2.chat-service.example").isOK());
		AppData.getInstance().userProfile.setStringForKey("pass", annToken);

		// A one-element array lets the anonymous receiver hand its result out, since captured
		// locals must be effectively final.
		final Info[] info = new Info[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				info[0] = intent.getParcelableExtra("responseParcelable");
			}
		}, new IntentFilter(AnnouncementReceiver.ACTION_RESP));
		app.sendBroadcast(new Intent(app, AnnouncementReceiver.class));
		// done once the receiver sets its next alarm
		waitFor(() -> !shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		// Delivers the pending broadcast to the receiver registered above before info[0] is read;
		// one message from Bob gives a count of 1.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, info[0].getNewMsgCount());

		Intent notice = null, request = null;
		// Drains every started intent, keeping the last announcement and last live-connection
		// screen; if either is missing its variable stays null and the asserts below throw.
		for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (started.getComponent().getClassName().equals(AnnouncementActivity.class.getName())) {
				notice = started;
			} else if (started.getComponent().getClassName().equals(LiveConnectionActivity.class.getName())) {
				request = started;
			}
		}
		// The default is true, so this passes only when the extra is present and false: Ann is the
		// one asked, not the one asking.
		assertFalse(request.getBooleanExtra("requestor", true));
		AccountParcelable caller = request.getParcelableExtra("accountParcelable");
		assertEquals(Integer.toString(bob.id), caller.getAccountID());
		assertTrue(caller.getConnId() != null && caller.getConnAuth() != null);

		// Builds the notice screen from the captured intent; its dialog names Bob from the hotlist
		// notice.
		AnnouncementActivity shown = Robolectric.buildActivity(AnnouncementActivity.class, notice).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Bob has added you to his Hot List", shadowOf(dialog).getMessage().toString());
		// Confirming opens Bob's profile, its accountID extra being his numeric id as a string.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent profile = shadowOf(shown).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(Integer.toString(bob.id), profile.getStringExtra("accountID"));
	}
}
