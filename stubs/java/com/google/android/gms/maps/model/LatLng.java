// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/** The latitude is clamped to [-90, 90]; a longitude outside [-180, 180] is wrapped into it. */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = longitude >= -180 && longitude <= 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
