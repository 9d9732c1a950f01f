// Part of the stand-ins for the support library's v13 pager adapters (not served for android.app.Fragment):
// what FragmentPagerAdapter and FragmentStatePagerAdapter share — one transaction per pager update, the
// primary page's menu and visibility hints, and the page view being the fragment's view.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

abstract class FragmentPagerAdapterBase extends PagerAdapter {
	final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;
	Fragment mCurrentPrimaryItem = null;

	FragmentPagerAdapterBase(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	/** The transaction of the current pager update, begun on first use. */
	FragmentTransaction transaction() {
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		return mCurTransaction;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
