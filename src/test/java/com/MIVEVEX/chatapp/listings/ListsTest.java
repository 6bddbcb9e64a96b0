/*
 * Checks that each list in the menu is built from what members did on the server. Hot list,
 * profile view, unlock and unlock request actions are seeded with call(), each made as the member
 * acting, and each list is then opened through the menu with showList and its names checked.
 * Long-press actions on an unlock request row and a hot list row are checked against Max's lists
 * on the server. A second test unblocks a member from BlockedUsersActivity through the avatar's
 * long press.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.BlockedUsersActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

/** J13 the lists of the menu, each filled by what members did, and their long-press actions. */
public class ListsTest extends ListingsTestCase {

	/**
	 * Waits until the load task ends and the names match exactly and in order; menu lists use the
	 * list view, not the grid, and show their title in the header.
	 */
	private void showList(ListingsActivity activity, Position position, String title, String... expected) throws Exception {
		clickMenu(activity, position);
		waitFor(() -> activity.getAccountListingsTask == null && names(activity.listItems).equals(Arrays.asList(expected)));
		assertEquals(View.VISIBLE, activity.mainListView.getVisibility());
		assertEquals(View.GONE, activity.mainGridView.getVisibility());
		assertEquals(title, ((TextView) activity.findViewById(R.id.listings_title_text)).getText().toString());
	}

	@Test
	public void eachListShowsWhatMembersDidAndItsRowsAct() throws Exception {
		// The third argument is the member acting, so Bob hotlisting Max puts Bob on Hotlisted Me,
		// and Cat reading Max's profile puts Cat on Viewed Me.
		call("POST", "/list/hotlist", me, "user_id", String.valueOf(ann.id));
		call("POST", "/list/hotlist", bob, "user_id", String.valueOf(me.id));
		call("GET", "/account/" + me.id, cat);
		call("GET", "/account/" + bob.id, me);
		call("POST", "/list/myunlocks", ann, "user_id", String.valueOf(me.id));
		call("POST", "/list/myunlocks", me, "user_id", String.valueOf(cat.id));
		call("POST", "/list/unlock_requests", me, "user_id", String.valueOf(bob.id));
		ListingsActivity activity = openListings();

		showList(activity, Position.HOTLISTME, "Hotlisted Me", "Bob");
		showList(activity, Position.VIEWEDME, "Viewed Me", "Cat");
		showList(activity, Position.IVIEWED, "I Viewed", "Bob");
		showList(activity, Position.UNLOCKED, "Unlocked For Me", "Ann");
		showList(activity, Position.MYUNLOCKS, "My Unlocks", "Cat");

		// an unlock request, unlocked from its row: Bob now sees my private pictures
		showList(activity, Position.UNLOCK_REQUESTS, "Unlock Requests", "Bob");
		// Item 2 of the alert dialog unlocks: on the server Bob moves from unlock_requests to
		// myunlocks, and the shown list empties.
		row(activity, 0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitFor(() -> me.lists.get("myunlocks").contains(bob.id));
		assertFalse(me.lists.get("unlock_requests").contains(bob.id));
		assertTrue(activity.listItems.isEmpty());

		// my hot list, and Ann taken off it from her row
		showList(activity, Position.HOT, "My Hot List", "Ann");
		row(activity, 0).performLongClick();
		// Here the options come in a DialogFragment tagged "long_click" rather than an alert
		// dialog, and option 1 takes Ann off the hot list.
		pickOption(activity, "long_click", 1);
		waitFor(() -> me.lists.get("hotlist").isEmpty());
		assertEquals(Collections.emptyList(), names(activity.listItems));
	}

	@Test
	public void theBlockedUsersAvatarOpensTheBlockMenu() throws Exception {
		call("POST", "/list/blocked", me, "user_id", String.valueOf(ann.id));
		BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class).setup().get();
		// listItems is static on BlockedUsersActivity, so it is read without the instance.
		waitFor(() -> names(BlockedUsersActivity.listItems).equals(Arrays.asList("Ann")));
		ListView list = (ListView) blocked.findViewById(R.id.blocked_list).findViewById(android.R.id.list);
		// The long press goes to the avatar button of the first row after the headers, not to the
		// row itself.
		shownItem(list, list.getHeaderViewsCount()).findViewById(R.id.profileImageButton).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Unblock
		waitFor(() -> me.lists.get("blocked").isEmpty());
	}
}
