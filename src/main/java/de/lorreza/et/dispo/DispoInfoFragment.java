/*
 * Shows a plain ListView over a DispoInfoAdapter and passes the active order id to the adapter
 * whenever the page is visible, both when the view is created and on later visibility changes.
 */
package de.lorreza.et.dispo;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Info entries of the dispo order DispoActivity.mActiveAufId, loaded again each time the page
 * shows.
 */
public class DispoInfoFragment extends Fragment {
	private static String TAG = "DispoInfoFragment";
	private DispoInfoAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "DispoInfoFragment: onCreateView.............................................................");

		ListView lv = new ListView(inflater.getContext());
		mAdapter = new DispoInfoAdapter(inflater.getContext());
		lv.setAdapter(mAdapter);

		// Covers a page that is already visible before its view exists; setUserVisibleHint skips
		// its call while mAdapter is still null.
		if (getUserVisibleHint()) {
			mAdapter.setAufId(DispoActivity.mActiveAufId);
		}
		return lv;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mAdapter != null) {
			mAdapter.setAufId(DispoActivity.mActiveAufId);
		}
	}
}
