/*
 * Builds the gate screen from up to six fragments in a ViewPager, each with a matching action-bar
 * tab. Each tab's ViewPagerTabListener gets the fragment, the activity and the pager, and
 * GateViewPageChangeListener handles swipes between pages. The current gate's license decides
 * whether a test page comes first. Without a license the activity returns after loading the layout
 * and builds no pages or tabs. The fragments read the same static gate while they build their
 * views.
 */
package com.gardera.MySafety;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.gardera.ineltec.adapter.ProfilePageAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.License;

import java.util.ArrayList;

/**
 * Shows one gate as action-bar tabs over a ViewPager. The gate comes from the static currentGate,
 * which must be set before this activity starts; recreated, after a rotation, the screen takes it
 * from the intent's "gate" extra, since onDestroy clears currentGate.
 */
public class GateViewActivity extends FragmentActivity{
	
	ActionBar.Tab testesTab;
	ActionBar.Tab detailsTab;
	ActionBar.Tab crbsTab;
	ActionBar.Tab phonesTab;
	ActionBar.Tab holidaysTab;
	private ActionBar.Tab accessRequestTab;
	ActionBar actionBar;
	DBFacade dbFacade;
	/**
	 * Shared with the fragments through getCurrentGate, so it must stay set while their views are
	 * created.
	 */
	static Gate currentGate;
	private ViewPager pager;
	private ProfilePageAdapter pagerAdapter;
	ArrayList fragments;

	public GateViewActivity() {
		// Built in the constructor, so the facade exists before onCreate runs and onDestroy can
		// close it.
		dbFacade = new DBFacade(this);
	}

	public static Gate getCurrentGate() {
		return currentGate;
	}

	public static void setCurrentGate(Gate currentGate) {
		GateViewActivity.currentGate = currentGate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_gate);
		
		pager = (ViewPager) findViewById(R.id.pager_profile);
		
		// When neither the static field nor the "gate" extra holds a gate, currentGate stays null
		// and the next line throws.
		if (currentGate == null)
			currentGate = (Gate) getIntent().getSerializableExtra("gate");
		License lic = currentGate.getLicense();
		
		// Returns before the action bar is set up, which leaves actionBar null; onDestroy checks
		// for that.
		if(lic == null){
			super.onCreate(savedInstanceState);
			return;
		}
		
		// Example: a max of 5 gives 5 & 1 = 1, so the test page is shown; 4 gives 0, so it is not.
		int listaQte = lic.getMaxElements();
		
		Log.i("MySafety_BT",lic.getCpf()+"**** Qte lista:" +listaQte);
		// The lowest bit of the license's max elements enables the test tab
		boolean hasLista = (listaQte & 1) == 1;
		
		setTitle(currentGate.getName());

		fragments = new ArrayList();
		// p is the index of the details page: 0 without the test page and 1 with it, so
		// fragments.get(p) to get(p+4) always match the five fixed tabs.
		int p=0;
		if(hasLista){
			fragments.add(new TestesListaFragment());
			p=1;
		}
		fragments.add(new GateDetailsFragment());
	    fragments.add(new AuthorizedCRBsFragment());
	    fragments.add(new AuthorizedPhonesFragment());
	    fragments.add(new GateHolidayFragment());
	    fragments.add(new ManagePendingAuthorizationRequestFragment());

		
		actionBar = getActionBar();
		pagerAdapter = new ProfilePageAdapter(getFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		// Clears earlier tabs before tab navigation is turned on, so they are not added twice.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		
		detailsTab = actionBar.newTab().setText(R.string.tab_gate_details);
		crbsTab = actionBar.newTab().setText(getResources().getString(R.string.crbs_authorizeds));
		phonesTab = actionBar.newTab().setText(getResources().getString(R.string.phones_authorizeds));
		holidaysTab = actionBar.newTab().setText(R.string.tab_gate_holidays);
		accessRequestTab = actionBar.newTab().setText(R.string.tab_access_request);
		
		detailsTab.setTabListener(new ViewPagerTabListener(
				(Fragment) fragments.get(p), this, pager));
		crbsTab.setTabListener(new ViewPagerTabListener(
				(Fragment) fragments.get(p+1), this, pager));
		phonesTab.setTabListener(new ViewPagerTabListener(
				(Fragment) fragments.get(p+2), this, pager));
		holidaysTab.setTabListener(new ViewPagerTabListener(
				(Fragment) fragments.get(p+3), this, pager));
		accessRequestTab.setTabListener(new ViewPagerTabListener((Fragment)fragments.get(p+4), this, pager));
		
		// The test tab is added before the others, so tab order matches page order and its page is
		// index 0.
		if(hasLista){
			testesTab = actionBar.newTab().setText("Testes");
			testesTab.setTabListener(new ViewPagerTabListener((Fragment)fragments.get(0), this, pager));
			actionBar.addTab(testesTab);
		}
		actionBar.addTab(detailsTab);
		actionBar.addTab(crbsTab);
		actionBar.addTab(phonesTab);
		actionBar.addTab(holidaysTab);
		actionBar.addTab(accessRequestTab);
		
		pager.setOnPageChangeListener(new GateViewPageChangeListener(this));

		actionBar.show();

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up closes the screen, and the item still goes on to super.
			this.finish();
			break;
		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onDestroy() {
		currentGate = null;
		// Without a license, onCreate set up no action bar.
		if(actionBar != null){
			actionBar.removeAllTabs();
			// Puts the action bar back in standard navigation after its tabs are removed.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		
		pager.removeAllViews();
		
		if(dbFacade != null)
			dbFacade.close();
		super.onDestroy();
	}
}
