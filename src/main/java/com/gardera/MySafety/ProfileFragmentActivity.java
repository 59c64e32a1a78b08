/*
 * Shows three profile fragments in a ViewPager with one matching action bar tab each. Selecting a
 * tab moves the pager to the same position, and page changes go to ProfilePageChangeListener. The
 * static inicio can preselect a tab and is reset after each creation. RESULT_OK is set as soon as
 * the screen is created.
 */
package com.gardera.MySafety;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.gardera.ineltec.adapter.ProfilePageAdapter;

import java.util.ArrayList;

public class ProfileFragmentActivity extends FragmentActivity{

	private ViewPager pager;
	ActionBar actionBar;
	private ProfilePageAdapter pagerAdapter;
	ArrayList<Fragment> fragments;
	
	ActionBar.Tab myCrbTab;
	ActionBar.Tab myProductsTab;
	ActionBar.Tab myDataTab;

	/**
	 * Static, so a caller can set it before launching; onCreate uses it once and resets it to 0,
	 * and 0 leaves the default first tab.
	 */
	public static int inicio = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.profile);
		// Set before any user action, so a caller such as ParentActivity receives OK rather than a
		// cancel when the user leaves.
		setResult(RESULT_OK);
		//Define the ViewPager
		pager = (ViewPager) findViewById(R.id.pager_profile);

		//Create the fragment list
		fragments = new ArrayList<Fragment>();
		fragments.clear();
		// List order fixes both page and tab positions: 0 for CRB, 1 for products, 2 for data.
		fragments.add(new MyCRBFragment());
		fragments.add(new MyProductsFragment());
		fragments.add(new MyProfileFragment());
		actionBar = getActionBar();
		//Define the PageAdapter
		pagerAdapter = new ProfilePageAdapter(
				getFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);

		//Define ActionBar
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.my_data);
		// Clears any tabs already on the action bar before switching to tab navigation, so only
		// these three are added.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);
		myCrbTab = actionBar.newTab().setText(getResources().getString(R.string.my_crb));
		myProductsTab = actionBar.newTab().setText(getResources().getString(R.string.my_products));
		myDataTab = actionBar.newTab().setText(getResources().getString(R.string.my_data));

		myCrbTab.setTabListener(new TabSwitchListener(fragments.get(0),ProfileFragmentActivity.this));
		myProductsTab.setTabListener(new TabSwitchListener(fragments.get(1),ProfileFragmentActivity.this));
		myDataTab.setTabListener(new TabSwitchListener(fragments.get(2),ProfileFragmentActivity.this));

		actionBar.addTab(myCrbTab);
		actionBar.addTab(myProductsTab);
		actionBar.addTab(myDataTab);

		// For example, inicio 2 selects the data tab, whose listener moves the pager to page 2.
		if (inicio > 0)
			actionBar.setSelectedNavigationItem(inicio);
			
		inicio = 0;
		
		//Handle page
		pager.setOnPageChangeListener(new ProfilePageChangeListener(this));
		
		actionBar.show();
		
		super.onCreate(savedInstanceState);
	}

	class TabSwitchListener implements ActionBar.TabListener {

		public Fragment fragment;
		public Context context;

		public TabSwitchListener(Fragment fragment, Context context) {
			this.fragment = fragment;
			this.context = context;
		}
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transation) {
			// Reselecting a tab only rebuilds the options menu.
			invalidateOptionsMenu();
		}
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transation) {
			// Avoids moving the pager when it already shows the selected tab's page.
			if (pager.getCurrentItem() != tab.getPosition())
				pager.setCurrentItem(tab.getPosition());
		}
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transation) {
		}
	}
	@Override
	public void onDestroy() {
		// Puts the action bar back into standard navigation and removes the tabs before the
		// activity is torn down.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		pager.removeAllViews();
		super.onDestroy();
	}
}
