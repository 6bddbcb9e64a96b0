// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// A marker on a map, made by GoogleMap.addMarker; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private final List<Marker> map;

	public Marker(MarkerOptions options, List<Marker> map) {
		if (options.position == null) {
			throw new IllegalArgumentException("no position set for the marker");
		}
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
		this.map = map;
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

	public void remove() {
		map.remove(this);
	}
}
