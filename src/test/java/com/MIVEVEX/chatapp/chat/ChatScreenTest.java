package com.MIVEVEX.chatapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.services.AnnouncementReceiver;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

import chatserver.MessageHandlers;

/** The conversation screen: open (J30), send (J31), receive while open (J33), clear and block (J34). */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends ChatTestCase {

	@Test
	public void openingAConversationFromTheInboxShowsItsHistory() throws Exception {
		// Two messages from the partner make the inbox row show a new-message count of "2", held
		// as a string.
		send(partner, me, "Hi Max");
		send(partner, me, "Are you there?");
		NetResponse.Account row = inbox().get(0);
		assertEquals("Fay", row.getProfile_name());
		assertEquals("2", row.getNew_msg_count());

		// Opening must show the history, hide the progress view and set RESULT_OK. It also marks
		// the messages read, so the server's count drops to "0".
		ChatScreenActivity chat = openFromInbox(0);
		assertEquals("Fay", ((TextView) chat.findViewById(R.id.chat_profile_name)).getText().toString());
		assertEquals(List.of("< Hi Max", "< Are you there?"), bubbles(chat));
		assertEquals(View.GONE, chat.findViewById(R.id.chat_progress_container).getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
		assertEquals("0", inbox().get(0).getNew_msg_count());
		chat.finish();

		// opened again: the history comes from the phone, and only what is new from the server
		send(partner, me, "Hello?");
		assertEquals(List.of("< Hi Max", "< Are you there?", "< Hello?"), bubbles(openFromInbox(0)));
	}

	@Test
	public void aFirstOpenThatCannotReachTheServerFetchesTheHistoryNextTime() throws Exception {
		send(me, partner, "Hello Fay");
		NetConnection.server = "http://127.0.0.1:1";     // nothing answers there
		ChatScreenActivity chat = openFromProfile(partner);
		// The failed first fetch leaves the screen empty. Reopening with the real server URL must
		// then fetch the earlier message.
		assertEquals(List.of(), bubbles(chat));
		chat.finish();
		NetConnection.server = server.url();
		assertEquals(List.of("> Hello Fay"), bubbles(openFromProfile(partner)));
	}

	@Test
	public void aTextSentArrivesInTheOtherConversationAndInboxCount() throws Exception {
		// Signed in as the partner, so the text goes from the partner to the test's own account.
		signInAs(partner);
		ChatScreenActivity chat = openFromProfile(me);
		Button sendButton = chat.findViewById(R.id.chat_button_send);
		// The send button stays disabled until text is typed.
		assertFalse(sendButton.isEnabled());
		type(chat, "Hello Max");
		sendButton.performClick();
		// The bubble shows right after the click, before the server has the message, so the server
		// side is awaited separately.
		assertEquals(List.of("> Hello Max"), bubbles(chat));
		waitFor(() -> messages(partner, me).size() == 1);
		assertEquals("Hello Max", messages(partner, me).get(0).getAsJsonObject().get("data").getAsString());

		// Back as the receiver, the inbox row shows one new message, and its text is the last
		// message.
		signInAs(me);
		NetResponse.Account row = inbox().get(0);
		assertEquals("1", row.getNew_msg_count());
		assertEquals("Hello Max", row.getLastMessage());
		assertEquals(List.of("< Hello Max"), bubbles(openFromInbox(0)));
	}

	@Test
	public void myLocationIsSentWithADecimalPointInAnyLocaleAndNothingWithoutOne() throws Exception {
		// The German locale writes decimals with a comma. The test checks that the sent
		// coordinates still use a point, and the finally block restores US.
		Locale.setDefault(Locale.GERMANY);
		try {
			// Coordinates of 0,0 with a fresh time stamp are treated as no location: the screen
			// shows the "could not be found" alert and sends nothing.
			AppData.getInstance().userProfile.setStringForKey("lat", "0");
			AppData.getInstance().userProfile.setStringForKey("long", "0");
			AppData.getInstance().userProfile.markLocationTimeStamp();
			ChatScreenActivity chat = openFromProfile(partner);
			menu(chat, 0);
			confirmCreditUse(chat, false);
			answer(R.id.dialog_media_ok);
			assertEquals(chat.getString(R.string.location_could_not_be_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(List.of(), bubbles(chat));

			// 52.520008 and 13.404954 rounded to five decimals give 52.52001 and 13.40495, joined
			// by a comma.
			AppData.getInstance().userProfile.setStringForKey("lat", "52.520008");
			AppData.getInstance().userProfile.setStringForKey("long", "13.404954");
			menu(chat, 0);
			confirmCreditUse(chat, false);
			answer(R.id.dialog_media_ok);
			assertEquals(List.of("> 52.52001,13.40495"), bubbles(chat));
			waitFor(() -> messages(partner, me).size() == 1);
			JsonObject sent = messages(partner, me).get(0).getAsJsonObject();
			assertEquals("location", sent.get("type").getAsString());
			assertEquals("52.52001,13.40495", sent.get("data").getAsString());
		} finally {
			Locale.setDefault(Locale.US);
		}
	}

	@Test
	public void aMessageArrivingWhileTheConversationIsOpenIsShown() throws Exception {
		send(partner, me, "First");
		ChatScreenActivity chat = openFromInbox(0);
		send(partner, me, "Second");
		// the announcements' alarm goes off
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(RuntimeEnvironment.getApplication(), AnnouncementReceiver.class));
		waitFor(() -> bubbles(chat).size() == 2);
		assertEquals(List.of("< First", "< Second"), bubbles(chat));
		// The badge reads 1 while two bubbles show, because the first message was already there
		// when the screen opened.
		assertEquals("1", ((TextView) chat.findViewById(R.id.chat_all_new_messages_badge)).getText().toString());
	}

	@Test
	public void clearingTheHistoryEmptiesTheConversationForGood() throws Exception {
		send(partner, me, "Old news");
		ChatScreenActivity chat = openFromInbox(0);
		// Menu item 5 clears the history once the dialog's OK is pressed, and settle lets that
		// work finish.
		menu(chat, 5);
		answer(R.id.dialog_media_ok);
		settle();
		assertEquals(List.of(), bubbles(chat));
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_list_view_empty_view).getVisibility());
		chat.finish();
		// Reopening must bring the messages back neither from the phone nor from the server.
		assertEquals(List.of(), bubbles(openFromInbox(0)));
	}

	@Test
	public void blockingFromTheChatStopsTheMembersMessages() throws Exception {
		send(partner, me, "Buy my stuff");
		ChatScreenActivity chat = openFromInbox(0);
		// Menu item 6 opens the block dialog, titled with the partner's name. List position 1
		// blocks and files a report about the partner, and the screen closes.
		menu(chat, 6);
		Dialog block = ShadowDialog.getLatestDialog();
		assertEquals("Block Fay", ((TextView) block.findViewById(R.id.dialog_media_title)).getText().toString());
		((ListView) block.findViewById(R.id.dialog_media_listview)).performItemClick(null, 1, 1);
		assertTrue(chat.isFinishing());
		waitFor(() -> "Fay has been blocked".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(partner.id, MessageHandlers.of(server).reports().get(0).get("about").getAsInt());

		// After the block, the server's answer to the partner's post contains the quoted phrase,
		// the inbox is empty and the blocked list holds the partner.
		assertTrue(post("/message", "type=text&to=" + me.id + "&data=again", partner).contains("get your messages"));
		assertEquals(0, inbox().size());
		assertTrue(fetch("/list/blocked/0/40", me).contains("\"Fay\""));
	}

	/** The "+" menu open when the screen turns or the process comes back is made again with its items. */
	@Test
	public void theMenuOpenWhenTheScreenIsMadeAgainKeepsItsItems() throws Exception {
		ChatScreenActivity chat = openFromProfile(partner);
		chat.findViewById(R.id.chat_button_more).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Bundle state = new Bundle();
		// Saving state through the instrumentation and rebuilding with setup(state) mimics a turn
		// or process return. The dialog fragment comes back under its tag "tagExtrasDialog".
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(chat, state);
		ChatScreenActivity again = Robolectric.buildActivity(ChatScreenActivity.class, chat.getIntent()).setup(state).get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog menu = ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog")).getDialog();
		// The restored menu's list must hold as many items as the menu's string array.
		assertEquals(again.getResources().getStringArray(R.array.chat_screen_media_menu_options).length,
				((ListView) menu.findViewById(R.id.dialog_media_listview)).getAdapter().getCount());
	}

	/** Block alone reports nothing, not even the phone member's last voice message. */
	@Test
	public void blockingAPhoneMemberWithoutReportReportsNothing() throws Exception {
		// With profile type "ivr" the partner is a phone member, and its voice message shows as
		// its file URL.
		partner.profile.addProperty("type", "ivr");
		post("/message", "type=ivr&to=" + me.id + "&data=" + server.url() + "/files/1", partner);
		ChatScreenActivity chat = openFromProfile(partner);
		assertEquals(List.of("< " + server.url() + "/files/1"), bubbles(chat));
		// For this member, menu item 2 opens the block dialog. Position 0 blocks without
		// reporting, so the server's report list stays empty.
		menu(chat, 2);
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 0, 0);
		waitFor(() -> "Fay has been blocked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(fetch("/list/blocked/0/40", me).contains("\"Fay\""));
		assertEquals(List.of(), MessageHandlers.of(server).reports());
	}
}
