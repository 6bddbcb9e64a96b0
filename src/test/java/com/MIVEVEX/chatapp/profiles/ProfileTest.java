/*
 * Exercises the member profile screen against the test chat server. The screen shows cards in a
 * view pager, each a fragment that loads an account and fills its panels. The tests cover the
 * buttons for hot list, block, private-photo unlocks, greeting playback, video and live requests.
 * Most tests open the screen as the listing does, copying the user list into the application's
 * shared list so that swipes reach the next member, then wait for a card's top info to show before
 * acting. Server state is read back either from the test server's account objects or by running
 * the app's own list-fetching task.
 */
package com.MIVEVEX.chatapp.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.AnnouncementActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.VoiceGreetingActivity;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import chatserver.ChatServer;

/** J20 to J24 and J27: a member's profile, what it shows and what its buttons do. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ProfilesTestCase {

	/** J20: a row of the listing opens its member's profile; a swipe shows the next member. */
	@Test
	public void aProfileShowsTheMemberAndSwipesToTheNext() throws Exception {
		partner.profile.addProperty("status_message", "Out hiking");
		partner.profile.addProperty("what_i_do", "Baker");
		// A second account gives the pager a next member. Its greeting flag is set with no
		// greeting to load, so reaching its card must toast rather than fail.
		ChatServer.Account gus = server.createAccount("gus@chat.example", "secret", "Gus", 1);
		gus.profile.addProperty("status_message", "Reading");
		gus.profile.addProperty("has_ivr_greet", "1"); // a greeting the player cannot load
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		// The adapter's active fragment for position 0 must be the same card the test
		// instantiated.
		assertSame(card, activity.profileViewAdapter.getActiveFragment(activity.profileViewPager, 0));
		assertEquals("Out hiking", card.profileStatusMessage.getText().toString());
		assertEquals("Fay", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Baker", ((TextView) card.root.findViewById(R.id.profile_what_i_do_value)).getText().toString());
		assertEquals(View.VISIBLE, card.root.findViewById(R.id.profile_what_i_do).getVisibility());

		activity.profileViewPager.setCurrentItem(1);
		ProfileViewFragment next = shown(activity, 1);
		// This toast comes from the second card, whose greeting cannot be played.
		assertEquals("Cannot Play Greeting at this time", ShadowToast.getTextOfLatestToast());
		assertEquals("Reading", next.profileStatusMessage.getText().toString());
		assertEquals("Gus", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
	}

	/** J20: a profile opened by its id (as a notice's "View Profile" does) is fetched from the server. */
	@Test
	public void aProfileOpenedByIdIsFetched() throws Exception {
		partner.profile.addProperty("status_message", "Out hiking");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		// Only an id and an account type are passed, with no parcelable, so the screen has to
		// fetch the profile itself.
		intent.putExtra("accountID", String.valueOf(partner.id));
		intent.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		ProfileViewFragment card = shown(activity, 0);
		assertEquals("Out hiking", card.profileStatusMessage.getText().toString());
		assertEquals("Fay", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
	}

	/** A profile that cannot be fetched (no such member, no answer) takes its refresh dialog away and says so. */
	@Test
	public void aProfileThatCannotBeFetchedSaysSo() throws Exception {
		// First an id that no member has, then a real member with the server stopped; both must
		// end the same way.
		notFetched("99");
		server.stop();
		notFetched(String.valueOf(partner.id));
	}

	private static void notFetched(String accountID) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("accountID", accountID);
		intent.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());
		Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		// The last progress dialog shown is taken as the refresh dialog of the screen just built.
		Dialog refresh = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
		waitFor(() -> !refresh.isShowing());
		assertEquals("There seems to be a problem communicating with the server. Please try your action again",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** J21: the hot list button adds the member to my hot list, and takes it off again. */
	@Test
	public void theHotListButtonAddsAndRemoves() throws Exception {
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		card.profileHotlist.performClick();
		// The add shows up four ways: the card's flag, a toast, the member in my fetched hot list,
		// and result code 5 with a hotlisted extra for the caller.
		waitFor(() -> card.thisProfileIsHotlisted);
		assertEquals("Profile added to Hot List", ShadowToast.getTextOfLatestToast());
		assertEquals("Fay", names(list(NetResponse.GetUserDataType.HOTLIST)).get(0));
		assertEquals(5, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("hotlisted", false));

		// Waits for the button to be enabled again before the next press.
		waitFor(() -> card.profileHotlist.isEnabled());
		card.profileHotlist.performClick();
		waitFor(() -> !card.thisProfileIsHotlisted);
		assertEquals("Profile removed from Hot List", ShadowToast.getTextOfLatestToast());
		assertTrue(list(NetResponse.GetUserDataType.HOTLIST).isEmpty());

		// added again, then the screen is left before the server answers the removal
		waitFor(() -> card.profileHotlist.isEnabled());
		card.profileHotlist.performClick();
		waitFor(() -> card.thisProfileIsHotlisted && card.profileHotlist.isEnabled());
		card.profileHotlist.performClick();
		// The removal is pressed and the screen destroyed at once. The card's flag must still
		// clear, and the server must still drop the member.
		screen.pause().stop().destroy();
		waitFor(() -> !card.thisProfileIsHotlisted);
		assertTrue(list(NetResponse.GetUserDataType.HOTLIST).isEmpty());
	}

	/** J22: block (and report) from the profile: the member leaves the listing; unblock brings it back. */
	@Test
	public void blockAndReportThenUnblock() throws Exception {
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		card.profileBlock.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Block Fay", ((TextView) dialog.findViewById(R.id.dialog_media_title)).getText().toString());
		ListView options = dialog.findViewById(R.id.dialog_media_listview);
		// Position 1 of the block dialog's list is chosen. Afterwards the member is on my blocked
		// list and gone from the user listing.
		options.performItemClick(null, 1, 1);
		waitFor(() -> card.getThisProfileIsBlocked());
		assertEquals("Fay blocked", ShadowToast.getTextOfLatestToast());
		assertEquals("Fay", names(list(NetResponse.GetUserDataType.BLOCKED)).get(0));
		assertTrue(list(NetResponse.GetUserDataType.USER).isEmpty());

		// A second press on the same button unblocks.
		card.profileBlock.performClick();
		waitFor(() -> !card.getThisProfileIsBlocked());
		assertEquals("Profile unblocked", ShadowToast.getTextOfLatestToast());
		assertTrue(list(NetResponse.GetUserDataType.BLOCKED).isEmpty());
		assertEquals("Fay", names(list(NetResponse.GetUserDataType.USER)).get(0));
	}

	/** J23: from a member's private pictures I ask to see them, and unlock and lock mine for it. */
	@Test
	public void privatePhotosAskUnlockAndLock() throws Exception {
		// Order 1 is public and order 6 is private.
		pictures(partner, 1, 6);
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		// the private picture is listed without its address until Fay unlocks it for me
		assertEquals(null, card.accountParcelable.getProfilePicture(6).getPicture());

		longPress(card.picturesVerticalViewPager);
		choose("Ask To See Private Photos");
		waitFor(() -> "Unlock request sent!".equals(ShadowToast.getTextOfLatestToast()));
		// The request is recorded on the other member's server-side unlock_requests list.
		assertTrue(partner.lists.get("unlock_requests").contains(me.id));
		// Fay's notice of it: her "Unlock" gives me her private picture's address
		signInAs(partner);
		// Signed in as the other member, the test opens the announcement from that member's msgurl
		// and confirms it with OK.
		Robolectric.buildActivity(AnnouncementActivity.class, new Intent().putExtra("msgurl", server.info(partner).get("msgurl").getAsString())).setup();
		ok();
		String fays = partner.profile.getAsJsonArray("profile_pics").get(1).getAsJsonObject().get("picture").getAsString();
		// Polls the profile as fetched with my account until it contains the private picture's
		// address.
		waitFor(() -> fetch("/account/" + partner.id, me).contains(fays));
		signInAs(me);

		longPress(card.picturesVerticalViewPager);
		choose("Unlock My Private Photos");
		waitFor(() -> !card.isMyPrivatePhotosLocked);
		assertEquals("Your private photos are now unlocked for this user", ShadowToast.getTextOfLatestToast());
		// Unlocking adds the other member to my myunlocks list, and locking removes the member
		// again.
		assertTrue(me.lists.get("myunlocks").contains(partner.id));

		longPress(card.picturesVerticalViewPager);
		choose("Lock My Private Photos");
		waitFor(() -> card.isMyPrivatePhotosLocked);
		assertFalse(me.lists.get("myunlocks").contains(partner.id));

		// an error page in place of the server's answer is a failure, not a crash
		server.route("POST", "/auth/", request -> new ChatServer.Reply(502, "text/html", "<html>Bad Gateway</html>".getBytes()));
		longPress(card.picturesVerticalViewPager);
		choose("Unlock My Private Photos");
		// Every POST to the auth route now gets a 502 HTML page; the unlock must toast a failure
		// and leave the card locked.
		waitFor(() -> "Unable to perform this action please try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(card.isMyPrivatePhotosLocked);
	}

	/** J24: the greeting plays and stops from its button; the video button hands the video to a player. */
	@Test
	public void theGreetingPlaysAndTheVideoOpens() throws Exception {
		String greeting = server.putMedia(new byte[] {1, 2, 3}, "audio/mpeg");
		String video = server.putMedia(new byte[] {4, 5, 6}, "video/mp4");
		// Robolectric's media player needs media info for the greeting source, here 3000 ms long,
		// before it can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(greeting), new ShadowMediaPlayer.MediaInfo(3000, 0));
		partner.profile.addProperty("greeting", greeting);
		partner.profile.addProperty("has_ivr_greet", "1");
		partner.profile.addProperty("video", video);
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		assertEquals(View.VISIBLE, card.voiceGreeting.getVisibility());
		// The button is tapped only once prepared, since the first tap is expected to start
		// playback.
		waitFor(() -> card.voiceGreeting.isPrepared());

		card.voiceGreeting.performClick();
		assertTrue(card.mediaPlayer.isPlaying());
		card.voiceGreeting.performClick();
		assertFalse(card.mediaPlayer.isPlaying());
		// the stream breaks off: a tap prepares the greeting again, the next plays it
		shadowOf(card.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		card.voiceGreeting.performClick();
		waitFor(() -> card.voiceGreeting.isPrepared());
		card.voiceGreeting.performClick();
		assertTrue(card.mediaPlayer.isPlaying());

		assertEquals(View.VISIBLE, card.video.getVisibility());
		card.video.performClick();
		// The video goes out as an ACTION_VIEW intent with the media address and the mp4 type, for
		// any player to take.
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals(video, player.getDataString());
		assertEquals("video/mp4", player.getType());
	}

	/** A live request needs a greeting of my own: without one I am asked to record it first. */
	@Test
	public void aLiveRequestAsksForMyGreetingFirst() throws Exception {
		rule.logIn(partner);
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		card.profileIVRLiveConnect.performClick();
		// Without a greeting of mine the button asks first, and accepting starts the greeting
		// recorder.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sending a Live Request", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(VoiceGreetingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// once a greeting is recorded, the same button sends the request
		AppData.getInstance().userProfile.setVoiceGreeting(server.putMedia(new byte[] {1}, "audio/mpeg"));
		card.profileIVRLiveConnect.performClick();
		Intent live = shadowOf(activity).getNextStartedActivity();
		assertEquals(LiveConnectionActivity.class.getName(), live.getComponent().getClassName());
		assertTrue(live.getBooleanExtra("requestor", false));
	}

	/** Back from recording my greeting, the live request goes out; a card's call to the activity sets its greeting button. */
	@Test
	public void theActivityReachesTheShownCardsButtons() throws Exception {
		rule.logIn(partner);
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		// Request code 51 with RESULT_OK acts as the return from the recorder; the screen then
		// starts the live connection.
		shadowOf(activity).callOnActivityResult(51, android.app.Activity.RESULT_OK, null);
		assertEquals(LiveConnectionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		card.voiceGreeting.setEnabled(true);
		// The activity's call must reach the shown card's greeting button.
		activity.setVoiceGreetingEnabled(false);
		assertFalse(card.voiceGreeting.isEnabled());
	}

	/** The server's refusal reaches the user, and the hot list button can be pressed again. */
	@Test
	public void aRefusedHotListShowsTheServersError() throws Exception {
		// An account with an id the server does not know, opened as if from the inbox, with no
		// swipe list.
		NetResponse.Account gone = new NetResponse.Account();
		gone.account_id = "99";
		gone.type = NetResponse.GetUserDataType.APP.getValue();
		gone.profile_name = "Gone";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("accountParcelable", Utils.createAccountParcelable(gone, -1));
		intent.putExtra("launchedFromInbox", true);
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		ProfileViewFragment card = shown(activity, 0);
		card.profileHotlist.performClick();
		waitFor(() -> card.profileHotlist.isEnabled());
		// The server's error text is shown in an alert, the button is enabled again, and the hot
		// list flag stays false.
		assertEquals("No such member", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(card.thisProfileIsHotlisted);
	}

	/** J27: a member's pictures fill the card, one page each, and a tap shows or hides the panels. */
	@Test
	public void thePicturesPageAndATapTogglesThePanels() throws Exception {
		pictures(partner, 1, 2);
		ProfileActivity activity = openFromListing(0);
		ProfileViewFragment card = shown(activity, 0);
		// Two pictures make two pages in the vertical pager.
		assertEquals(2, card.picturesVerticalViewPager.getAdapter().getCount());
		// Each page's image is awaited after that page becomes current, before the next step.
		waitFor(() -> picture(card, 0).getDrawable() != null);

		card.picturesVerticalViewPager.setCurrentItem(1);
		waitFor(() -> picture(card, 1).getDrawable() != null);

		assertEquals(View.VISIBLE, card.profileRightPanel.getVisibility());
		// One tap hides the right and bottom panels; a second tap shows them again.
		tap(card.picturesVerticalViewPager);
		assertEquals(View.GONE, card.profileRightPanel.getVisibility());
		assertEquals(View.GONE, card.profileBottomPanel.getVisibility());
		tap(card.picturesVerticalViewPager);
		assertEquals(View.VISIBLE, card.profileRightPanel.getVisibility());
	}

	private ProfileActivity openFromListing(int position) throws Exception {
		LinkedList<NetResponse.Account> listItems = ((MyApplication) RuntimeEnvironment.getApplication()).listItems;
		// The shared listing is refilled from the server's user list, so the pager's neighbours
		// are these members.
		listItems.clear();
		listItems.addAll(list(NetResponse.GetUserDataType.USER));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
		intent.putExtra("accountParcelable", Utils.createAccountParcelable(listItems.get(position), position));
		intent.putExtra("swipeToNextProfile", true);
		// The controller is kept in a field so that a test can tear the screen down.
		screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
		return screen.get();
	}

	/**
	 * Set by openFromListing; it stays null until then.
	 */
	private ActivityController<ProfileActivity> screen;

	/** The card at position once its profile is on it. */
	private static ProfileViewFragment shown(ProfileActivity activity, int position) throws Exception {
		ProfileViewFragment card = (ProfileViewFragment) activity.profileViewAdapter.instantiateItem(activity.profileViewPager, position);
		// finishUpdate commits the adapter's pending fragment work, so the card gets attached.
		activity.profileViewAdapter.finishUpdate(activity.profileViewPager);
		// The card counts as ready once it has its account and its top info is visible.
		waitFor(() -> card.accountParcelable != null && card.root.findViewById(R.id.profile_top_info1).getVisibility() == View.VISIBLE);
		return card;
	}

	/** A list of mine as the app fetches it. */
	private List<NetResponse.Account> list(NetResponse.GetUserDataType type) throws Exception {
		LinkedList<NetResponse.Account> items = new LinkedList<>();
		// Runs the app's own fetch task for the list type with argument 0, filling items, then
		// waits for it to finish.
		GetUserDataTask task = new GetUserDataTask(type, items);
		task.execute(0);
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		return items;
	}

	private static List<String> names(List<NetResponse.Account> accounts) {
		List<String> names = new ArrayList<>();
		for (NetResponse.Account account : accounts) {
			names.add(account.getProfile_name());
		}
		return names;
	}

	/** The account's pictures of these orders, kept on the server (6 and up are private). */
	private void pictures(ChatServer.Account account, int... orders) {
		JsonArray pictures = new JsonArray();
		for (int order : orders) {
			// Every picture is served from the test server as the same PNG, used for both picture
			// and thumb.
			String url = server.putMedia(PNG, "image/png");
			JsonObject picture = new JsonObject();
			picture.addProperty("order", String.valueOf(order));
			picture.addProperty("picture", url);
			picture.addProperty("thumb", url);
			// Orders 6 and up are marked private.
			picture.addProperty("private", order >= 6 ? "1" : "0");
			pictures.add(picture);
		}
		account.profile.add("profile_pics", pictures);
	}

	private static android.widget.ImageView picture(ProfileViewFragment card, int page) {
		// Pages are looked up by the tag built from the pager id and the page index.
		androidx.fragment.app.Fragment fragment = card.getChildFragmentManager()
				.findFragmentByTag("page:" + R.id.profile_picture_pager + ":" + page);
		return fragment.getView().findViewById(R.id.profile_picture_fragment_picture);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// The down and up events are 50 ms apart, and the main looper then runs a second, so the
		// tap's handlers finish before the asserts.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}

	private static void longPress(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Two seconds of looper time pass between down and up, well past the platform's long-press
		// timeout, so the press counts as long.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** A 1x1 PNG. */
	private static final byte[] PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
}
