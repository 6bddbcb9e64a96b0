// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// A marker on a map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position set for the marker");
		}
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The stand-in's own: the hue of its default marker (red, 0, when no icon was given). */
	public float getHue() {
		return icon == null ? 0 : icon.hue;
	}
}
