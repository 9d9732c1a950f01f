// Stand-in for Google Play services maps (not served): a plain fragment whose view is an empty
// FrameLayout; getMapAsync hands its GoogleMap to the callback on the main looper once the
// fragment has its view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class MapFragment extends Fragment {
	private final GoogleMap mMap = new GoogleMap();
	private final ArrayList<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();

	public static MapFragment newInstance() {
		return new MapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		for (OnMapReadyCallback callback : mCallbacks) {
			post(callback);
		}
		mCallbacks.clear();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (getView() != null) {
			post(callback);
		} else {
			mCallbacks.add(callback);
		}
	}

	private void post(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
