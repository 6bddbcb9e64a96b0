package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;

import org.junit.Test;

import java.util.Arrays;

/** J14 the filter panel: each choice reloads the listing with the filters sent. */
public class FilterTest extends ListingsTestCase {

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static void pick(Fragment page, int... rows) {
		ListView list = ((ListFragment) page).getListView();
		for (int row : rows) {
			list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		}
	}

	/** Opens a row of the filter list, picks on its page, and goes back, which reloads the listing. */
	private void choose(ListingsActivity activity, int filterRow, int... options) throws Exception {
		pick(activity.getSupportFragmentManager().findFragmentById(R.id.filter_list_fragment), filterRow);
		waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
		pick(activity.getSupportFragmentManager().findFragmentById(R.id.filter_container), options);
		activity.onBackPressed();
	}

	private void expect(ListingsActivity activity, String... names) throws Exception {
		waitFor(() -> names(activity.listItems).equals(Arrays.asList(names)));
	}

	@Test
	public void sortPositionAgeAndResetNarrowAndWidenTheGrid() throws Exception {
		ann.profile.addProperty("status", 1);
		ann.profile.addProperty("position", 1);
		ann.profile.addProperty("age", "31");
		bob.profile.addProperty("position", 4);
		cat.profile.addProperty("position", 2);
		cat.profile.addProperty("age", "25");
		ListingsActivity activity = openListings();
		// online members first
		assertEquals(Arrays.asList("Bob", "Cat", "Ann"), names(activity.listItems));

		tap(activity.findViewById(R.id.ic_action_filter));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.filter_mask).getVisibility());

		choose(activity, 1, 1, 1);          // Sort By: Distance, tapped again: still a change
		expect(activity, "Ann", "Bob", "Cat");
		choose(activity, 4, 0, 1);          // Position: Top, Versatile
		expect(activity, "Ann", "Cat");
		// the map keeps them: around the Loop only Ann, no Bob
		activity.findViewById(R.id.ic_action_view_as_map).performClick();
		waitFor(() -> activity.googleMap.getMarkers().size() == 1);
		assertEquals("Ann", activity.googleMap.getMarkers().get(0).getTitle());
		activity.findViewById(R.id.ic_action_view_as_grid).performClick();
		waitFor(() -> activity.mainGridView.getVisibility() == View.VISIBLE);
		// a city search from the menu keeps them: around New York, Cat first, still no Bob
		activity.findViewById(R.id.nav_bar_menu_button).performClick();
		searchByCity(activity, "New York");
		expect(activity, "Cat", "Ann");

		// Age: the lower thumb dragged from 18 to about 30
		pick(activity.getSupportFragmentManager().findFragmentById(R.id.filter_list_fragment), 5);
		waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
		Fragment range = activity.getSupportFragmentManager().findFragmentById(R.id.filter_container);
		View seekBar = ((LinearLayout) range.getView().findViewById(R.id.filter_range_seekbar)).getChildAt(0);
		waitFor(() -> seekBar.getWidth() > 0);
		float thumb = seekBar.getHeight() / 3f;
		float to = thumb + (seekBar.getWidth() - 2 * thumb) * (30 - 18) / (99f - 18);
		long now = SystemClock.uptimeMillis();
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, thumb, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, 5, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 5, 0));
		assertEquals("30", ((android.widget.TextView) range.getView().findViewById(R.id.filter_range_min)).getText().toString());
		activity.onBackPressed();
		expect(activity, "Ann");

		// Reset All Filters: every member again, in the default order (around New York)
		pick(activity.getSupportFragmentManager().findFragmentById(R.id.filter_list_fragment), 2);
		expect(activity, "Cat", "Bob", "Ann");

		tap(activity.findViewById(R.id.ic_action_filter));
		assertEquals(View.GONE, activity.findViewById(R.id.filter_mask).getVisibility());
	}
}
