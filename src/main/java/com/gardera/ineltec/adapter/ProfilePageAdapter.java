/*
 * Adds, attaches and detaches the given fragments through one FragmentTransaction per pager
 * update. instantiateItem and destroyItem queue their work into the transaction field, and
 * finishUpdate commits it. setPrimaryItem tracks the fragment on screen in primary.
 */
package com.gardera.ineltec.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages the screen's framework fragments in a ViewPager. Only the page shown takes part in the
 * options menu, since each tab builds its own menu.
 */
public class ProfilePageAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private final List<Fragment> fragments;
	private FragmentTransaction transaction;
	private Fragment primary;

	public ProfilePageAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
		this.fragmentManager = fragmentManager;
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Begun lazily and shared by every call until finishUpdate, so a page change commits only
		// once.
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		Fragment fragment = fragments.get(position);
		if (fragment.isAdded())
			transaction.attach(fragment);
		else
			transaction.add(container.getId(), fragment, "page:" + container.getId() + ":" + position);
		if (fragment != primary) {
			fragment.setMenuVisibility(false);
			fragment.setUserVisibleHint(false);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		// Detached rather than removed, so the fragment stays in the manager and the next
		// instantiateItem attaches it again.
		transaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primary) {
			if (primary != null) {
				primary.setMenuVisibility(false);
				primary.setUserVisibleHint(false);
			}
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
			primary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			// Runs the commit now, so the pages' views exist before the pager calls
			// isViewFromObject.
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
