// Stand-in for Google Play services maps (not served): draws nothing, but keeps the markers,
// lines, camera and info window adapter it is given; getMarkers, getPolylines, getCamera and
// getInfoWindowAdapter let a test read them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final ArrayList<Marker> mMarkers = new ArrayList<Marker>();
	private final ArrayList<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final UiSettings mUiSettings = new UiSettings();
	private CameraUpdate mCamera;
	private InfoWindowAdapter mInfoWindowAdapter;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<PolylineOptions> getPolylines() {
		return mPolylines;
	}

	public CameraUpdate getCamera() {
		return mCamera;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}
}
