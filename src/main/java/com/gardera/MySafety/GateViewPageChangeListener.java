/*
 * Keeps the action bar's navigation selection in step with the ViewPager: when a page becomes
 * selected, the navigation item at the same position is selected. Scroll events are ignored.
 */
package com.gardera.MySafety;

import android.support.v4.view.ViewPager;

/**
 * Listener para a mudança de tela
 */
class GateViewPageChangeListener implements ViewPager.OnPageChangeListener {

    final GateViewActivity activity;

    GateViewPageChangeListener(GateViewActivity context) {
        this.activity = context;
    }

    @Override
    public void onPageSelected(int position) {
        activity.actionBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
