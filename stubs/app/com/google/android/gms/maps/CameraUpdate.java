// Stand-in for Google Play services maps (not served): a camera move, either to a target at a zoom
// or to fit bounds with a padding in pixels.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
	public final LatLng target;
	public final float zoom;
	public final LatLngBounds bounds;
	public final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
