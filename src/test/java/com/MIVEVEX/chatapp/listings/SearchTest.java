/*
 * Exercises the search box in the listings screen's side menu. Typed text swaps the menu rows for
 * a search panel and fills the application's searchResults. A name result opens that member's
 * profile with the useSearchResults flag, and a city search reorders the listings and closes the
 * menu. Opening the menu again must put the rows back and empty the box.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;

import org.junit.Test;

import java.util.Arrays;

/** J15 search by name and by city, from the search box of the menu. */
public class SearchTest extends ListingsTestCase {

	/**
	 * The partial text "bo" must be enough to narrow the name results to Bob alone.
	 */
	@Test
	public void aNameFindsTheMemberAndACityMovesTheOrigin() throws Exception {
		ListingsActivity activity = openListings();
		activity.findViewById(R.id.nav_bar_menu_button).performClick();
		assertTrue(activity.menu.isMenuShowing());

		((EditText) activity.findViewById(R.id.search)).setText("bo");
		// While the box holds text the search panel replaces the menu list: one is visible, the
		// other gone.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menu_list).getVisibility());
		MyApplication application = (MyApplication) activity.getApplication();
		// The results are read from the application object rather than from the activity.
		waitFor(() -> names(application.searchResults).equals(Arrays.asList("Bob")));
		ListView byName = (ListView) activity.findViewById(R.id.search_results_by_name);
		// Clicks row 0 with the view the adapter builds for it, as a tap on the first result
		// would.
		byName.performItemClick(byName.getAdapter().getView(0, null, byName), 0, 0);
		Intent profile = started(activity, ProfileActivity.class);
		assertTrue(profile.getBooleanExtra("useSearchResults", false));
		// The profile screen gets Bob's id as a string inside the parcelable extra.
		assertEquals(String.valueOf(bob.id), ((AccountParcelable) profile.getParcelableExtra("accountParcelable")).getAccountID());

		// a city: the members nearest to it first, the menu closed
		searchByCity(activity, "New York");
		// After the city search the listings are reordered, here with Cat first.
		waitFor(() -> names(activity.listItems).equals(Arrays.asList("Cat", "Ann", "Bob")));
		assertFalse(activity.menu.isMenuShowing());

		// the menu opened again: the search is cancelled, the rows are back
		activity.findViewById(R.id.nav_bar_menu_button).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.search_panel).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_list).getVisibility());
		// Reopening the menu also empties the search box.
		assertEquals("", ((EditText) activity.findViewById(R.id.search)).getText().toString());
	}
}
