// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// A marker's look: for the default marker, its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
