/*
 * Keeps the action bar's navigation selection in step with the AccessProfileFragment's ViewPager:
 * each selected page index goes unchanged to setSelectedNavigationItem, so page order and
 * navigation item order must match.
 */
package com.gardera.MySafety;

import android.support.v4.view.ViewPager;

class AccessProfilePageListener implements ViewPager.OnPageChangeListener {
	final AccessProfileFragment accessProfileFragment;

	AccessProfilePageListener(AccessProfileFragment accessProfileFragment) {
		this.accessProfileFragment = accessProfileFragment;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		accessProfileFragment.actionBar.setSelectedNavigationItem(position);
	}
}
