/*
 * Checks the members' map on the listings screen and the single-location MapScreen. The first test
 * switches the listings to the map, waits for the activity's map markers, checks the position, the
 * colour by status and the info window, then switches back to the grid. The second opens MapScreen
 * with latitude, longitude and title extras, gets its map through getMapAsync, and toggles the map
 * type with the first menu item.
 */
package com.MIVEVEX.chatapp.listings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.activities.MapScreen;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** J16 the members on a map, and a single location on MapScreen. */
public class MapTest extends ListingsTestCase {

	@Test
	public void theMapShowsAMarkerPerMemberInSight() throws Exception {
		// Bob's status is set to 2, which the hue check below expects to show as offline.
		bob.profile.addProperty("status", 2);
		ListingsActivity activity = openListings();

		activity.findViewById(R.id.ic_action_view_as_map).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listings_map).getVisibility());
		assertEquals(View.GONE, activity.mainGridView.getVisibility());
		// around the Loop: Ann and Bob; Cat, in New York, is out of sight
		waitFor(() -> activity.googleMap.getMarkers().size() == 2);
		// Markers are keyed by title, so their order does not matter.
		Map<String, Marker> markers = new HashMap<>();
		for (Marker marker : activity.googleMap.getMarkers()) {
			markers.put(marker.getTitle(), marker);
		}
		// Ann was placed at 41.8800, checked within 0.001.
		assertEquals(41.88, markers.get("Ann").getPosition().latitude, 0.001);
		assertEquals(120f, markers.get("Ann").getHue(), 0);     // online: green
		assertEquals(0f, markers.get("Bob").getHue(), 0);       // offline: red
		// The info window comes from the map's adapter, built for Bob's marker.
		View window = activity.googleMap.getInfoWindowAdapter().getInfoWindow(markers.get("Bob"));
		assertEquals("Bob", ((TextView) window.findViewById(R.id.map_info_window_profile_name)).getText().toString());

		activity.findViewById(R.id.ic_action_view_as_grid).performClick();
		waitFor(() -> activity.mainGridView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.listings_map).getVisibility());
	}

	@Test
	public void mapScreenPinsTheLocationAndSwitchesToSatellite() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapScreen.class)
				.putExtra("latitude", 41.8781).putExtra("longitude", -87.6298).putExtra("mapTitle", "Max");
		MapScreen screen = Robolectric.buildActivity(MapScreen.class, intent).setup().get();
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(map::set);
		waitFor(() -> map.get() != null && !map.get().getMarkers().isEmpty());
		assertEquals("Max", map.get().getMarkers().get(0).getTitle());
		// The camera is centred on the longitude passed in the intent, within 1e-9.
		assertEquals(-87.6298, map.get().getCameraPosition().target.longitude, 1e-9);

		// Each click on the first menu item flips the type, from normal to satellite and back.
		shadowOf(screen).clickMenuItem(0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.get().getMapType());
		shadowOf(screen).clickMenuItem(0);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get().getMapType());
	}
}
