/*
 * Keeps the action bar's navigation in step with the ViewPager: each page selection selects the
 * item at the same index, and the scroll callbacks are ignored.
 */
package com.gardera.MySafety;

import android.support.v4.view.ViewPager;

class ProfilePageChangeListener implements ViewPager.OnPageChangeListener {
	final ProfileFragmentActivity profileActivity;

	ProfilePageChangeListener(ProfileFragmentActivity activity) {
		profileActivity = activity;
	}
	@Override
	public void onPageSelected(int position) {
		// Page positions and navigation item indexes must match one to one.
		profileActivity.actionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
