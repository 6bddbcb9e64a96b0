// Stand-in for Google Maps' map renderer (play-services-maps never calls back here): nothing is drawn.
// The visible region is what a 256 dp square view shows around the camera's target in Web Mercator (tilt and
// bearing aside): the whole world at zoom 0, half as wide at each zoom level more.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	private static final double VIEW_SIZE = 256;

	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double world = VIEW_SIZE * Math.pow(2, camera.zoom);
		double sinLat = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(camera.target.latitude))));
		double x = (camera.target.longitude + 180) / 360 * world;
		double y = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * world;
		double west = Math.max(-180, (x - VIEW_SIZE / 2) / world * 360 - 180);
		double east = Math.min(180, (x + VIEW_SIZE / 2) / world * 360 - 180);
		double north = latitudeAt(Math.max(0, y - VIEW_SIZE / 2) / world);
		double south = latitudeAt(Math.min(world, y + VIEW_SIZE / 2) / world);
		return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
	}

	private static double latitudeAt(double fractionFromTop) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fractionFromTop))));
	}
}
