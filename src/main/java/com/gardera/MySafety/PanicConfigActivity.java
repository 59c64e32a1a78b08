/*
 * Hosts PanicMeusProtetoresFragment and PanicMeusProtegidosFragment in a ViewPager and mirrors
 * them as two action-bar tabs. The page adapter and both tab listeners get the same fragment list,
 * so a tab and its page refer to the same fragment instance. A page-change listener bound to this
 * activity is also registered on the pager. The activity supplies the options menu that the hosted
 * fragments then show or hide by index.
 */
package com.gardera.MySafety;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.gardera.ineltec.adapter.ProfilePageAdapter;

import java.util.ArrayList;

public class PanicConfigActivity extends FragmentActivity
{
	/* widget variables */
	private ViewPager pager;
	private ProfilePageAdapter pagerAdapter;
	ActionBar actionBar;
	ArrayList fragments;
	ActionBar.Tab protegidosTab, protetoresTab;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{	
		super.onCreate( savedInstanceState );
		
		// seta o resultado a ok
		setResult( RESULT_OK );
		
		setContentView( R.layout.panic_config_activity );
		
		this.pager = (ViewPager) findViewById( R.id.pager_gate );
		
		// create (and add) fragments
		fragments = new ArrayList();
		fragments.clear();
		fragments.add( new PanicMeusProtetoresFragment() );
		fragments.add( new PanicMeusProtegidosFragment() );
		
		this.actionBar = getActionBar();
		this.pagerAdapter = new ProfilePageAdapter( getFragmentManager(), fragments );
		pager.setAdapter( pagerAdapter );
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(R.string.panic_config);
		
		// Existing tabs are removed before tab navigation is switched on, so the two tabs below
		// are the only ones.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		// Adding TABs
		protegidosTab = actionBar.newTab().setText(R.string.tab_meus_protegidos);
		protetoresTab = actionBar.newTab().setText(R.string.tab_meus_protetores);
				
		// Setting TABs listeners
		protetoresTab.setTabListener(new ViewPagerTabListener( (Fragment) fragments.get(0), this, pager ));
		protegidosTab.setTabListener(new ViewPagerTabListener( (Fragment) fragments.get(1), this, pager ));

		// Protetores is added first, so tab position 0 matches list index 0 and pager page 0;
		// protegidos is tab 1 and page 1.
		actionBar.addTab( protetoresTab );
		actionBar.addTab( protegidosTab );
		
		// now the page change listener
		pager.setOnPageChangeListener( new PanicConfigPageChangeListener( this ) );
		
		// show action bar!
		actionBar.show();
		
		// enable navback
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_panic_conf, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected( item );
	}
}
