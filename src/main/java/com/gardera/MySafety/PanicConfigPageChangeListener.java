/*
 * Keeps the action bar's selected navigation item in step with the ViewPager. When a page is
 * selected, for example by swiping, the tab at the same index is selected; scrolling itself is
 * ignored.
 */
package com.gardera.MySafety;

import android.support.v4.view.ViewPager;

class PanicConfigPageChangeListener implements ViewPager.OnPageChangeListener {
    final PanicConfigActivity activity;

    PanicConfigPageChangeListener(PanicConfigActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing happens
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing happens
    }
}
