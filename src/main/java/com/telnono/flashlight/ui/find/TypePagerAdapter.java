/*
 * Backs a three-page pager with fixed fragments: two BaseTypeFragment instances for two category
 * ids and one SpecialTypeFragment. All three are created once in the constructor, and getItem
 * returns the same instances on every call. reloadData refreshes each fragment's data, then makes
 * the pager rebind.
 */
package com.telnono.flashlight.ui.find;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.telnono.flashlight.ui.BaseActivity;

public class TypePagerAdapter extends FragmentPagerAdapter {
	private BaseTypeFragment fragment1, fragment2;
	private SpecialTypeFragment fragment3;

	public TypePagerAdapter(FragmentManager fm) {
		super(fm);
		fragment1 = new BaseTypeFragment(BaseActivity.FIND_TYPE_1_CID);
		fragment2 = new BaseTypeFragment(BaseActivity.FIND_TYPE_2_CID);
		fragment3 = new SpecialTypeFragment();
	}

	public void reloadData() {
		fragment1.reloadData();
		fragment2.reloadData();
		fragment3.reloadData();
		notifyDataSetChanged();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// fragments are kept, nothing is destroyed
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE marks every page as changed, so the notifyDataSetChanged in reloadData
		// makes the pager reattach all of them.
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;

		switch (position) {
		case 0:
			fragment = fragment1;
			break;

		case 1:
			fragment = fragment2;
			break;

		case 2:
			fragment = fragment3;
			break;
		}

		// A position outside 0 to 2 yields null; getCount keeps the pager within that range.
		return fragment;
	}

	@Override
	public int getCount() {
		return 3;
	}
}
