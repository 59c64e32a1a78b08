/*
 * Links action bar tabs to a ViewPager. Selecting a tab moves the pager to that tab's index, and
 * reselecting the current tab rebuilds the options menu.
 */
package com.gardera.MySafety;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

class ViewPagerTabListener implements ActionBar.TabListener {
    public Fragment fragment;
    public Activity activity;
    private ViewPager viewPager;

    public ViewPagerTabListener(Fragment fragment, Activity activity, ViewPager viewPager) {
        this.fragment = fragment;
        this.activity = activity;
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // The check skips a move when the pager is already on that page, as when a swipe has just
        // selected the tab.
        if(viewPager.getCurrentItem() != tab.getPosition()){
            viewPager.setCurrentItem(tab.getPosition());
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        activity.invalidateOptionsMenu();
    }
}
