// Stand-in for Google Play services maps (not served): the points of a line to add to the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions {
	private final ArrayList<LatLng> mPoints = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(mPoints, points);
		return this;
	}

	public List<LatLng> getPoints() {
		return mPoints;
	}
}
