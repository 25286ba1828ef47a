/*
 * Supplies the two theme pages, local at position 0 and online at position 1, from fragment
 * instances created once with the adapter. refreshData reaches both, so the online list can pick
 * up skins deleted on the local page.
 */
package com.telnono.flashlight.ui.theme;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class ThemePagerAdapter extends FragmentPagerAdapter {
	private ThemeLocalFragment localFragment = new ThemeLocalFragment();
	private ThemeOnlineFragment onlineFragment = new ThemeOnlineFragment();

	public ThemePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void refreshData() {
		localFragment.refresh();
		onlineFragment.update();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = localFragment;
			break;
		case 1:
			fragment = onlineFragment;
			break;
		}
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE reports every page as no longer present, so each notifyDataSetChanged
		// makes the pager remove and re-add its pages.
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * Only the local page is detached; the online page stays attached with its fetched list when
	 * the pager lets go of it.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (position == 0) {
			super.destroyItem(container, position, object);
		}
	}
}
