/*
 * Runs the live chat screen against the server set up in LiveTestBase. The first test seeds 23
 * phone profiles with a greeting and one without, then opens live chat from the side menu. It
 * checks paging, greeting playback and its recovery from a player error, a voice message sent
 * through VoiceMessageActivity, the live request intent, and how cards release their players when
 * shown again. The second test sends 41 messages from different members. It checks that the inbox
 * loads 40 first and adds the last one when its list is scrolled to the end and left idle.
 */
package com.MIVEVEX.chatapp.live;

import static com.MIVEVEX.chatapp.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.Constants;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.VoiceMessageActivity;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.util.List;

import chatserver.ChatServer;
import chatserver.MessageHandlers;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest extends LiveTestBase {

	@Test
	public void phoneProfilesPlayTheirGreetingsPageOnAndTakeAVoiceMessageAndALiveRequest() throws Exception {
		// Every media source is reported as 5000 ms long with no preparation delay, so the shadow
		// players can prepare and play any greeting.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// 23 greeted phone profiles are more than a first page of 20 cards, so a later fetch must
		// add the remaining 3.
		for (int i = 0; i < 23; i++) {
			ChatServer.Account phone = member("Phone" + i, "ivr");
			phone.profile.addProperty("has_ivr_greet", "1");
			// The greeting property holds what putMedia returns for three bytes of audio/mpeg
			// data.
			phone.profile.addProperty("greeting", serverRule.server.putMedia(new byte[] {1, 2, 3}, "audio/mpeg"));
		}
		member("Silent", "ivr"); // no greeting: not a live chat card
		ChatServer.Account ann = member("Ann", "app");
		signIn(ann);

		// the side menu's phone row opens live chat
		shadowOf(app).grantPermissions(Constants.RequiredPermissions);
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		ListView menu = listings.findViewById(R.id.menu_list);
		// The phone row is found by its MainMenuItem position rather than by a fixed index; the
		// click passes no view.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MainMenuItem) menu.getAdapter().getItem(i)).getPosition() == MainMenuItem.Position.PHONE) {
				menu.performItemClick(null, i, i);
			}
		}
		Intent opened = shadowOf(listings).getNextStartedActivity();
		assertEquals(LiveChatActivity.class.getName(), opened.getComponent().getClassName());
		// The activity is built from the intent the listings screen started.
		LiveChatActivity liveChat = Robolectric.buildActivity(LiveChatActivity.class, opened).setup().get();
		waitFor(() -> liveChat.pager.getAdapter() != null);
		// Only the first page of 20 cards is loaded at this point.
		assertEquals(20, liveChat.pager.getAdapter().getCount());
		ProfileViewFragment first = (ProfileViewFragment) ((FragmentStatePagerAdapter) liveChat.pager.getAdapter())
				.instantiateItem(liveChat.pager, 0);
		// The card's name view is expected to show the city name, which member() sets to the name
		// followed by "ville".
		assertEquals(first.getAccountParcelable().getCityName(),
				((TextView) first.getView().findViewById(R.id.profile_name)).getText().toString());
		// The first card's greeting starts playing without a tap.
		waitFor(() -> liveChat.voiceGreeting.getMediaPlayer() != null && liveChat.voiceGreeting.getMediaPlayer().isPlaying());

		liveChat.voiceGreeting.performClick(); // stop
		assertFalse(liveChat.voiceGreeting.getMediaPlayer().isPlaying());
		liveChat.voiceGreeting.performClick(); // play again
		assertTrue(liveChat.voiceGreeting.getMediaPlayer().isPlaying());
		// the stream breaks off: the next tap prepares the greeting again and plays it
		ShadowMediaPlayer greeting = shadowOf(liveChat.voiceGreeting.getMediaPlayer());
		greeting.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device's player
		// After SERVER_DIED the player is in its error state; the tap after it must prepare the
		// greeting again rather than only start it, which is what the wait checks.
		greeting.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		liveChat.voiceGreeting.performClick();
		waitFor(() -> liveChat.voiceGreeting.getMediaPlayer().isPlaying());

		liveChat.pager.setCurrentItem(17, false); // third from the end: the next page is fetched
		// Position 17 of 20 is third from the end (17, 18, 19); the next fetch adds the last 3
		// cards, so 20 + 3 = 23.
		waitFor(() -> liveChat.pager.getAdapter().getCount() == 23);

		liveChat.findViewById(R.id.profile_ivr_voice_message).performClick();
		Intent recorderIntent = shadowOf(liveChat).getNextStartedActivity();
		assertEquals(VoiceMessageActivity.class.getName(), recorderIntent.getComponent().getClassName());
		// The member on the current card, used below to check the server's unread count and the
		// live request's target.
		AccountParcelable shown = recorderIntent.getParcelableExtra("accountParcelable");
		VoiceMessageActivity recorder = Robolectric.buildActivity(VoiceMessageActivity.class, recorderIntent).setup().get();
		// The first click starts recording and the second stops it.
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		recorder.findViewById(R.id.button_record_or_stop).performClick();
		// The recorder's file is given three bytes so the send has audio to upload.
		Files.write(AudioRecorder.INSTANCE.getAudioFile().toPath(), new byte[] {4, 5, 6});
		recorder.findViewById(R.id.button_send).performClick();
		waitFor(recorder::isFinishing);
		// The server must hold exactly one unread message for the member shown on the card.
		assertEquals(1, MessageHandlers.of(serverRule.server).unread(serverRule.server.account(Integer.parseInt(shown.getAccountID()))));

		liveChat.findViewById(R.id.profile_ivr_live_connect).performClick();
		Intent live = shadowOf(liveChat).getNextStartedActivity();
		assertEquals(LiveConnectionActivity.class.getName(), live.getComponent().getClassName());
		// The requestor flag marks the screen as the side asking for the connection.
		assertTrue(live.getBooleanExtra("requestor", false));
		assertEquals(shown.getAccountID(), ((AccountParcelable) live.getParcelableExtra("accountParcelable")).getAccountID());

		// back near the start: the first card, built again, is not blurred
		liveChat.pager.setCurrentItem(2, false);
		FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) liveChat.pager.getAdapter();
		// Card 0 is built again after the pager moved to 2 and must come out unblurred.
		assertFalse(((ProfileViewFragment) adapter.instantiateItem(liveChat.pager, 0)).getArguments().getBoolean(ProfileViewFragment.IS_BLURRED));
		// a card shown again gets a new player for its greeting, and the old one is released
		MediaPlayer old = ((ProfileViewFragment) adapter.instantiateItem(liveChat.pager, 2)).mediaPlayer;
		liveChat.pager.setCurrentItem(1, false);
		liveChat.pager.setCurrentItem(2, false);
		// END is the state of a released player, so the old player must have been released when
		// card 2 was shown again.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
		// Runs the main looper's pending tasks before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theInboxPanelAddsItsNextPageAfterTheFirst() throws Exception {
		// 41 members each sign in and post one text to Ann through the app's NetConnection, so the
		// inbox gets 41 rows from distinct senders.
		ChatServer.Account ann = member("Ann", "app");
		for (int i = 0; i < 41; i++) {
			signIn(member("S" + i, "app"));
			MultipartEntity form = new MultipartEntity();
			form.addPart("to", new StringBody(String.valueOf(ann.id)));
			form.addPart("type", new StringBody("text"));
			form.addPart("data", new StringBody("Hi"));
			NetConnection.getInstance().postHttps("/message", form);
		}
		signIn(ann);
		LiveChatActivity liveChat = Robolectric.buildActivity(LiveChatActivity.class).setup().get();
		// The application's inbox list is kept and re-read by the waits below as it grows.
		List<NetResponse.Account> inbox = ((MyApplication) app).getInboxItems();
		liveChat.findViewById(R.id.nav_bar_chat_button).performClick();
		// The first page holds 40 rows, and the messages task must have ended before scrolling.
		waitFor(() -> inbox.size() == 40 && liveChat.getNewMessagesTask == null);

		PullToRefreshListView inboxView = liveChat.findViewById(R.id.inbox_list);
		ListView list = inboxView.getRefreshableView();
		// The scroll callbacks are called directly: first visible row 0 and a visible count equal
		// to the row count put the list's end in view.
		inboxView.onScroll(list, 0, list.getCount(), list.getCount());
		// An idle scroll state at the end of the list is what triggers the next page here.
		inboxView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> inbox.size() == 41);
		// The 41st row is S0, the member who sent first.
		assertEquals("S0", inbox.get(40).getProfile_name());
	}
}
