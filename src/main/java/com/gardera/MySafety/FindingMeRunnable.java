/*
 * Scheduled task for HomeFragment that advances the find-me countdown only while find-me mode is
 * still active.
 */
package com.gardera.MySafety;

class FindingMeRunnable implements Runnable {
	final HomeFragment fragment;
	FindingMeRunnable(HomeFragment homeFragment) {
		this.fragment  = homeFragment;
	}
	@Override
	public void run() {
		if(fragment.utils.isFindingME())
		fragment.countdownFindMe();
	}
}
