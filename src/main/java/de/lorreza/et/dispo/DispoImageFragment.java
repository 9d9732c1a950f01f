package de.lorreza.et.dispo;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Image thumbnails of the dispo order DispoActivity.mActiveAufId. The adapter loads them when it is
 * created, and again each time the page shows.
 */
public class DispoImageFragment extends Fragment {
	private static String TAG = "DispoImageFragment";
	private DispoImageAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "DispoImageFragment: onCreateView.............................................................");

		// The GridView's default of one column fits the adapter, which sizes each image to the
		// full width.
		GridView gv = new GridView(inflater.getContext());
		mAdapter = new DispoImageAdapter(inflater.getContext());
		gv.setAdapter(mAdapter);
		return gv;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mAdapter != null) {
			mAdapter.setAufId(DispoActivity.mActiveAufId);
		}
	}
}
