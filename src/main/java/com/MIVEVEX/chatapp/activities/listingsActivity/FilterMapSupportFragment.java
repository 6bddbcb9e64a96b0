/*
 * Map fragment that asks for its GoogleMap asynchronously each time it starts and keeps the
 * delivered map in gMap, so the visible region is read only when a map from an earlier delivery is
 * already held.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

@SuppressWarnings("deprecation")
public class FilterMapSupportFragment extends MapFragment {
	GoogleMap gMap;
	
	@Override
	public void onStart() {
		super.onStart();

		getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				gMap = googleMap;
			}
		});

		// the map is delivered asynchronously, so it may not be ready yet
		if (gMap != null) {
			VisibleRegion vr = gMap.getProjection().getVisibleRegion();
			LatLngBounds latLngBounds = vr.latLngBounds;
		}
	}
	
}
