/*
 * Checks the inbox panel of the listings screen against the server that ListingsTestCase prepares.
 * Members post messages through call(), then openListings loads the screen, and the test reads the
 * application's inbox list, which the screen fills and shrinks as rows are opened, deleted or
 * blocked. Rows are reached through inboxRow, which skips the pull header and idles the main
 * looper before reading. Paging is driven by reporting a scroll to the list's end. The last two
 * tests build InboxArrayAdapter directly on a bare FragmentActivity, to check a recycled row and
 * the long-press dialog without the listings screen.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import chatserver.ChatServer;
import chatserver.MessageHandlers;

/** J19 the inbox panel: conversations with their unread counts, open, delete, block, more. */
public class InboxTest extends ListingsTestCase {

	/**
	 * The list sits inside the pull-to-refresh view under android.R.id.list, and the item index is
	 * shifted by the header count; with one header, item 0 is list position 1.
	 */
	private View inboxRow(ListingsActivity activity, int item) {
		ListView list = (ListView) activity.findViewById(R.id.inbox_list).findViewById(android.R.id.list);
		return shownItem(list, item + list.getHeaderViewsCount());
	}

	@Test
	public void conversationsShowTheirCountsAndOpenDeleteAndBlock() throws Exception {
		// Two messages from Ann make her expected count "2" and her last message "Coffee?".
		call("POST", "/message", ann, "to", String.valueOf(me.id), "type", "text", "data", "Hi Max");
		call("POST", "/message", ann, "to", String.valueOf(me.id), "type", "text", "data", "Coffee?");
		// Max writing to Bob gives a previous chat with nothing unread, so Bob comes second with
		// his count hidden.
		call("POST", "/message", me, "to", String.valueOf(bob.id), "type", "text", "data", "Hello Bob");
		ChatServer.Account phone = member("pat@chat.example", "Pat", 41.9, -87.6);
		// The "ivr" type makes Pat a phone member, and the wait below expects only Ann and Bob.
		phone.profile.addProperty("type", "ivr");
		call("POST", "/message", phone, "to", String.valueOf(me.id), "type", "text", "data", "Call me");
		ListingsActivity activity = openListings();
		// Later size checks read this same reference, so they rely on the inbox being changed in
		// place.
		List<NetResponse.Account> inbox = ((MyApplication) activity.getApplication()).getInboxItems();
		// new messages first, then the previous chats; phone members are not in the inbox
		waitFor(() -> names(inbox).equals(Arrays.asList("Ann", "Bob")));

		activity.findViewById(R.id.nav_bar_chat_button).performClick();
		assertTrue(activity.menu.isSecondaryMenuShowing());
		View annRow = inboxRow(activity, 0);
		assertEquals("2", ((TextView) annRow.findViewById(R.id.inboxItemNewMessage)).getText().toString());
		assertEquals("Coffee?", ((TextView) annRow.findViewById(R.id.profileLastMessage)).getText().toString());
		assertEquals(View.GONE, inboxRow(activity, 1).findViewById(R.id.inboxItemNewMessage).getVisibility());

		// open: the chat; back from it the count is gone
		annRow.findViewById(R.id.inbox_item).performClick();
		// started asserts that the chat screen was launched, and handing its result back with
		// RESULT_OK acts as the return from the chat, after which Ann's count is hidden.
		Intent chat = started(activity, ChatScreenActivity.class);
		shadowOf(activity).receiveResult(chat, Activity.RESULT_OK, chat);
		assertEquals(View.GONE, inboxRow(activity, 0).findViewById(R.id.inboxItemNewMessage).getVisibility());

		// delete Bob's conversation from its long-press options
		inboxRow(activity, 1).findViewById(R.id.inbox_item).performLongClick();
		// Option 1 removes Bob's conversation from the local list at once, while the server's
		// inbox is polled until his quoted name is gone.
		pickOption(activity, "inbox_long_click", 1);
		assertEquals(1, inbox.size());
		waitFor(() -> !MessageHandlers.of(server).inbox(me, 0, 40).toString().contains("\"Bob\""));

		// block Ann: confirmed, she leaves the inbox and lands on my blocked list
		inboxRow(activity, 0).findViewById(R.id.inbox_item).performLongClick();
		// Option 2 asks first, and the OK button of the latest dialog confirms the block.
		pickOption(activity, "inbox_long_click", 2);
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.dialog_media_ok).performClick();
		// containsKey is checked first so that the poll does not fail on a missing list before the
		// block reaches the server.
		waitFor(() -> me.lists.containsKey("blocked") && me.lists.get("blocked").contains(ann.id));
		assertTrue(inbox.isEmpty());
		// and out of the listing
		pull(activity.mainGridView);
		waitFor(() -> activity.getAccountListingsTask == null && !names(activity.listItems).contains("Ann"));
	}

	@Test
	public void theNextPageIsAddedAfterTheFirst() throws Exception {
		// 41 senders are one more than the 40 the first load is waited for, so exactly one
		// conversation must come from a second page.
		for (int i = 0; i < 41; i++) {
			ChatServer.Account sender = member("s" + i + "@chat.example", "S" + i, 41.9, -87.6);
			call("POST", "/message", sender, "to", String.valueOf(me.id), "type", "text", "data", "Hi");
		}
		ListingsActivity activity = openListings();
		List<NetResponse.Account> inbox = ((MyApplication) activity.getApplication()).getInboxItems();
		waitFor(() -> inbox.size() == 40 && activity.getNewMessagesTask == null);

		ListView list = (ListView) activity.findViewById(R.id.inbox_list).findViewById(android.R.id.list);
		activity.findViewById(R.id.nav_bar_chat_button).performClick();
		PullToRefreshListView inboxView = (PullToRefreshListView) activity.findViewById(R.id.inbox_list);
		// Reporting every row as visible and then an idle scroll state is what lets the list see
		// that its end was reached and ask for more.
		inboxView.onScroll(list, 0, list.getCount(), list.getCount());
		inboxView.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> inbox.size() == 41);
		// S0 wrote first, so it is left off the first 40 and must be appended as row 41, after the
		// first page rather than before it.
		assertFalse(names(inbox).subList(0, 40).contains("S0"));
		assertEquals("S0", names(inbox).get(40));
	}

	/** A conversation of the inbox as the server lists it. */
	private static NetResponse.Account conversation(String json) {
		// Builds a row model with Gson from the field names the server uses, such as account_id,
		// type and profile_pics.
		return new Gson().fromJson(json, NetResponse.Account.class);
	}

	@Test
	public void aRowRecycledForAPhoneMemberKeepsItsSilhouette() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ImageLoader loader = ((MyApplication) host.getApplication()).getImageLoader();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 PNG is served as media, so Ann's thumbnail points at a real image.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String picture = server.putMedia(png.toByteArray(), "image/png");
		LinkedList<NetResponse.Account> rows = new LinkedList<>();
		rows.add(conversation("{account_id:'" + ann.id + "',type:'app',profile_pics:[{order:'1',thumb:'" + picture + "'}]}"));
		InboxArrayAdapter adapter = new InboxArrayAdapter(host, R.id.InboxlistItem, rows, loader, host);
		ListView list = new ListView(host);
		// The first getView starts loading Ann's picture, and the row is reused at once for a
		// phone member before that load ends.
		View row = adapter.getView(0, null, list);
		rows.set(0, conversation("{account_id:'99',type:'ivr'}"));
		adapter.getView(0, row, list); // before Ann's picture came

		ImageView icon = row.findViewById(R.id.inboxListItemImage);
		// Waits until the loader no longer tracks a URI for the icon, so the check below does not
		// race Ann's load.
		waitFor(() -> loader.getLoadingUriForView(icon) == null);
		// The icon must still hold the reverse silhouette, so Ann's late picture did not overwrite
		// the phone member's placeholder.
		assertEquals(Utils.loadChatlineSilhouetteReverse(), shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aLongPressShowsTheRowsOptionsWhenTheAdapterIsGivenOnlyItsContext() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinkedList<NetResponse.Account> rows = new LinkedList<>();
		rows.add(conversation("{account_id:'" + ann.id + "',type:'app',profile_name:'Ann'}"));
		// This constructor gets only the context, without loader or host, and the long press must
		// still show the "inbox_long_click" dialog on the host.
		InboxArrayAdapter adapter = new InboxArrayAdapter(host, R.id.InboxlistItem, rows);
		adapter.getView(0, null, new ListView(host)).findViewById(R.id.inbox_item).performLongClick();
		waitFor(() -> host.getSupportFragmentManager().findFragmentByTag("inbox_long_click") != null);
	}
}
