// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** The default marker in the given hue, in degrees [0, 360): 0 red, 60 yellow, 120 green. */
	public static BitmapDescriptor defaultMarker(float hue) {
		if (hue < 0 || hue >= 360) {
			throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
		}
		return new BitmapDescriptor(hue);
	}
}
