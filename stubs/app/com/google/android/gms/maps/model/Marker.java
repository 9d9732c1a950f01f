// Stand-in for Google Play services maps (not served): a marker GoogleMap keeps, with the options
// it was added with and the icon set on it (null for the default icon).
package com.google.android.gms.maps.model;

public class Marker {
	private final LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private BitmapDescriptor mIcon;

	public Marker(MarkerOptions options) {
		mPosition = options.mPosition;
		mTitle = options.mTitle;
		mSnippet = options.mSnippet;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
