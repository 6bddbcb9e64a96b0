// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
