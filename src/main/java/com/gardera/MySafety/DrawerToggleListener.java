/*
 * Drawer toggle for ParentActivity. On each open and close it swaps the action bar title between
 * the current and original titles and rebuilds the options menu. Closing the drawer also runs any
 * pending list creation on the home fragment and, when a sync is pending, posts a sync prompt.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

class DrawerToggleListener extends ActionBarDrawerToggle {
	final ParentActivity parentActivity;

	DrawerToggleListener(ParentActivity parentActivity, Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.parentActivity = parentActivity;
	}

	public void onDrawerClosed(View view) {
		parentActivity.getActionBar().setTitle(parentActivity.currentTitle);
		parentActivity.invalidateOptionsMenu();
		if (parentActivity.utils.isPendingListCreation()) {
			parentActivity.homeFragment.pendingListCreation();
		}

		if (parentActivity.utils.isPendingSyncMySafety()) {
			Handler handler = new Handler(parentActivity.getMainLooper());
			// The prompt is posted on the main looper after 200 ms instead of being shown at once,
			// so it appears after the close has finished.
			handler.postDelayed(new SyncPromptRunnable(this), 200);
		}
	}

	public void onDrawerOpened(View drawerView) {
		parentActivity.getActionBar().setTitle(parentActivity.originalTitle);
		parentActivity.invalidateOptionsMenu(); // creates call to
												// onPrepareOptionsMenu()
	}
}
