package de.lorreza.et;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorreza.et.base.MyData;

/**
 * The drawer list of NavigationDrawerAdapter. A tap calls the activity back with the position and
 * closes the drawer; the first entry is selected once when the activity is created. The action
 * bar's home button opens and closes the drawer.
 */
public class NavigationDrawerFragment extends Fragment {
	private static String TAG = "NavigationDrawerFragment";

	/**
	 * Implemented by the activity holding the drawer.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private NavigationDrawerAdapter mAdapter;
	private ListView mDrawerListView;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "NavigationDrawerFragment: onCreateView.............................................................");

		mAdapter = new NavigationDrawerAdapter(inflater.getContext());
		mDrawerListView = new ListView(inflater.getContext());
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The drawer lies over the content, so it takes the theme's background.
		TypedValue typedValue = new TypedValue();
		inflater.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
		mDrawerListView.setBackgroundColor(typedValue.data);
		mDrawerListView.setAdapter(mAdapter);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Select the first entry (the tasks) at start
		selectItem(0);
	}

	/**
	 * Called by the activity once the layout is set: the drawer's view has the id fragmentId.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * The entry at position, or null when there is none.
	 */
	public MyData getItem(int position) {
		if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
			return null;
		}
		return (MyData) mAdapter.getItem(position);
	}

	private void selectItem(int position) {
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
			// The activity sets the title in onCreateOptionsMenu, which this asks for again.
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
			if (isDrawerOpen()) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}
}
