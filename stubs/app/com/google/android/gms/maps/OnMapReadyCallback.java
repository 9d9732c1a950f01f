// Stand-in for Google Play services maps (not served): what MapFragment.getMapAsync calls back.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
