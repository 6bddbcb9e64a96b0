/*
 * Checks both ways of updating the location from the menu's location row. The GPS choice starts
 * LocationPollingService; the test keeps the last started service intent, gives the location
 * manager a fix on Bob's street, runs the service by hand, and checks the listing order and the
 * "Last updated" line. The city choice searches in a dialog, picks New York, and checks the
 * server's profile and the stored city.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.services.LocationPollingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** J17 update my location by GPS or by a chosen city; the listing reloads around it. */
public class LocationTest extends ListingsTestCase {

	@Test
	public void gpsStartsAPollAndACityMovesMeOnTheServer() throws Exception {
		ListingsActivity activity = openListings();

		clickMenu(activity, Position.LOCATION);
		pickOption(activity, "location_update", 0);
		Intent poll = null;
		// Drains the queue of started services and keeps the last one, which must be the poll.
		for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
			poll = started;
		}
		assertEquals(LocationPollingService.class.getName(), poll.getComponent().getClassName());
		assertTrue(poll.getBooleanExtra("locationPollManually", false));
		// the fix sent, the listing reloads around it: Bob's street
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// These are Bob's coordinates, so after the reload Bob is nearest, then Ann, then Cat in
		// New York.
		fix.setLatitude(41.95);
		fix.setLongitude(-87.65);
		// The provider is enabled and the fix set before the service runs, so the service reads
		// this fix; handleIntent runs its work on the test thread.
		shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Robolectric.buildIntentService(LocationPollingService.class, poll).create().handleIntent();
		waitFor(() -> names(activity.listItems).equals(Arrays.asList("Bob", "Ann", "Cat")));
		// the menu's location row: "Last updated: " and the date
		ListView menu = (ListView) activity.findViewById(R.id.menu_list);
		int row = 0;
		while (((MainMenuItem) menu.getAdapter().getItem(row)).getPosition() != Position.LOCATION) {
			row++;
		}
		TextView when = menu.getAdapter().getView(row, null, menu).findViewById(R.id.main_menu_extra_message);
		// Only "Last updated: " and a capital letter are required, so the date format is not
		// pinned; the text itself is the failure message.
		assertTrue(when.getText().toString(), when.getText().toString().matches("Last updated: [A-Z].*"));

		clickMenu(activity, Position.LOCATION);
		pickOption(activity, "location_update", 1);
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("city_dialog") != null);
		DialogFragment cities = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("city_dialog");
		((EditText) cities.getDialog().findViewById(R.id.search)).setText("New Y");
		ListView list = (ListView) cities.getDialog().findViewById(R.id.search_results_by_city);
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		// The order Cat, Ann, Bob shows the listing reloaded around New York once the server holds
		// the new latitude.
		waitFor(() -> "40.7128".equals(me.profile.get("latitude").getAsString())
				&& names(activity.listItems).equals(Arrays.asList("Cat", "Ann", "Bob")));
		assertEquals("-74.006", me.profile.get("longitude").getAsString());
		// The city is stored with a leading space and parentheses in the "email" preferences.
		assertEquals(" (New York)", activity.getSharedPreferences("email", 0).getString("city", ""));
	}
}
