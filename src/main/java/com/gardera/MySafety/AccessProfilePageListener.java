package com.gardera.MySafety;

import android.support.v4.view.ViewPager;

class AccessProfilePageListener implements ViewPager.OnPageChangeListener {
	final AccessProfileFragment accessProfileFragment;

	AccessProfilePageListener(AccessProfileFragment accessProfileFragment) {
		this.accessProfileFragment = accessProfileFragment;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the action bar tab in step with the swiped page. Page and tab indexes must match.
		accessProfileFragment.actionBar.setSelectedNavigationItem(arg0);
	}
}
