// Stand-in for the support library's v13 FragmentStatePagerAdapter (not served for
// android.app.Fragment): a PagerAdapter that keeps the fragment of each live page in a list, adds a
// new one from getItem when the pager needs the page and removes it when the pager lets it go.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends FragmentPagerAdapterBase {
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mFragments.size() > position && mFragments.get(position) != null) {
			return mFragments.get(position);
		}
		Fragment fragment = getItem(position);
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		while (mFragments.size() <= position) {
			mFragments.add(null);
		}
		mFragments.set(position, fragment);
		transaction().add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mFragments.size() > position) {
			mFragments.set(position, null);
		}
		transaction().remove((Fragment) object);
	}
}
