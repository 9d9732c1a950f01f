// Stand-in for Google Play services maps (not served): keeps whether the zoom buttons are on.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean mZoomControlsEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return mZoomControlsEnabled;
	}
}
