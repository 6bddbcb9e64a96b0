/*
 * Tests the listings screen against the server. It covers the grid's first page and paging on
 * scroll, pull to refresh, switching between grid and list, and the logo. It also covers a load
 * while the server is stopped and what a cell's tap and long press start. Members, the screen and
 * the helpers (openListings, controller, names, shownItem, row, pull, started, pickOption) come
 * from the ListingsTestCase base. Each wait also checks that getAccountListingsTask is null,
 * meaning no load is still running, before the list is read.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ChatScreenActivity;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.WebViewActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** J11 browse the members, J12 open one from its cell or row. */
public class BrowseTest extends ListingsTestCase {

	@Test
	public void theGridPagesRefreshesAndSwitchesToTheList() throws Exception {
		// Eight extra members, each at a latitude further south than the one before (-11 to -18).
		// Sorted nearest first, they come after the three base members.
		for (int i = 1; i <= 8; i++) {
			member("m" + i + "@chat.example", "Far" + i, -10 - i, -60);
		}
		ListingsActivity activity = openListings();
		// one page: as many cells as fit the screen, nearest first
		assertEquals(activity.gridItemPerPage, activity.listItems.size());
		assertEquals(Arrays.asList("Ann", "Bob", "Cat"), names(activity.listItems).subList(0, 3));
		GridView grid = activity.mainGridView.getRefreshableView();
		assertEquals("Ann", ((TextView) shownItem(grid, 0).findViewById(R.id.main_list_item_name)).getText().toString());

		// the end of the grid comes into sight: the next page follows
		activity.mainGridView.onScroll(grid, 0, grid.getCount(), grid.getCount());
		activity.mainGridView.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> activity.listItems.size() == 11 && activity.getAccountListingsTask == null);
		assertEquals("Far8", activity.listItems.get(10).getProfile_name());

		// pull to refresh: the list starts again, with a member who came in since
		member("dan@chat.example", "Dan", 41.8790, -87.6299);
		// Refreshing restarts from one page, and the member added since the first load now comes
		// first.
		pull(activity.mainGridView);
		waitFor(() -> activity.getAccountListingsTask == null && "Dan".equals(activity.listItems.get(0).getProfile_name()));
		assertEquals(activity.gridItemPerPage, activity.listItems.size());

		// the header's list button: the same members as rows, with age and distance
		ann.profile.addProperty("age", "31");
		activity.findViewById(R.id.ic_action_view_as_list).performClick();
		waitFor(() -> activity.mainListView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.mainGridView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_action_view_as_grid).getVisibility());
		View annRow = row(activity, 1);
		assertEquals("Ann", ((TextView) annRow.findViewById(R.id.profileNameView)).getText().toString());
		// A row shows the age, " yrs - ", then the distance in miles with one decimal. For
		// example, age 31 at 0.1 mi reads "31 yrs - 0.1 mi".
		assertEquals("31 yrs - 0.1 mi", ((TextView) annRow.findViewById(R.id.ageAndDistance)).getText().toString());

		activity.findViewById(R.id.ic_action_view_as_grid).performClick();
		waitFor(() -> activity.mainGridView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.mainListView.getVisibility());

		// the logo opens the web site
		activity.findViewById(R.id.nav_bar_logo_button).performClick();
		started(activity, WebViewActivity.class);
	}

	@Test
	public void aLoadThatCannotReachTheServerKeepsTheMembersAndSaysSo() throws Exception {
		ListingsActivity activity = openListings();
		// With the server stopped, the refresh fails. The wait also requires the pull indicator to
		// end, and the three members already loaded must remain.
		server.stop();
		pull(activity.mainGridView);
		waitFor(() -> activity.getAccountListingsTask == null && !activity.mainGridView.isRefreshing());
		assertEquals(Arrays.asList("Ann", "Bob", "Cat"), names(activity.listItems));

		// opened again, the screen's first load says what went wrong
		controller.pause().stop().destroy();
		// A freshly built screen's first load fails too, and that load is the one that reports the
		// failure in an alert.
		controller = Robolectric.buildActivity(ListingsActivity.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
				.getMessage()).startsWith("There seems to be a problem communicating with the server"));
	}

	@Test
	public void aCellOpensTheProfileAndItsLongPressOffersChatAndProfile() throws Exception {
		ListingsActivity activity = openListings();
		GridView grid = activity.mainGridView.getRefreshableView();

		// A tap on a cell's photo starts the profile screen with that member's id in the
		// accountParcelable extra.
		shownItem(grid, 1).findViewById(R.id.main_list_item_photo).performClick();
		Intent profile = started(activity, ProfileActivity.class);
		assertEquals(String.valueOf(bob.id), ((AccountParcelable) profile.getParcelableExtra("accountParcelable")).getAccountID());

		shownItem(grid, 0).findViewById(R.id.main_list_item_photo).performLongClick();
		// A long press offers options under the "long_click" tag. Option 0 starts the chat, and
		// option 1 starts the profile with noSwipe set.
		pickOption(activity, "long_click", 0);
		Intent chat = started(activity, ChatScreenActivity.class);
		assertEquals(String.valueOf(ann.id), ((AccountParcelable) chat.getParcelableExtra("accountParcelable")).getAccountID());

		shownItem(grid, 2).findViewById(R.id.main_list_item_photo).performLongClick();
		pickOption(activity, "long_click", 1);
		profile = started(activity, ProfileActivity.class);
		assertEquals(String.valueOf(cat.id), ((AccountParcelable) profile.getParcelableExtra("accountParcelable")).getAccountID());
		assertTrue(profile.getBooleanExtra("noSwipe", false));
	}
}
