/*
 * Acts as the main screen once a user is logged in; without a user (id -1) it opens LoginActivity
 * and finishes. On creation it starts BluetoothService, may demand a gesture or local-login
 * unlock, and builds a navigation drawer. Each drawer position maps to a DrawerSection constant,
 * and some sections open only under a matching license. It then shows a HomeFragment and
 * broadcasts a schedule start. onActivityResult re-reads the license flags and handles the unlock
 * results: it saves a new pattern, marks the session authenticated, falls back to local login, or
 * finishes. Drawer screens are started with request code 123123, and a cancelled return re-runs
 * the lock check.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.LicenseStatus;

public class ParentActivity extends Activity {

	/**
	 * Request code for comparing the stored gesture; its results are handled in onActivityResult.
	 */
	public static final int CONFIRM_GESTURE = 6624;

	CharSequence originalTitle;
	CharSequence currentTitle;
	private String[] drawerItems;
	protected DrawerLayout mDrawerLayout;
	Utils utils;
	
	private ListView drawerList;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Read in onCreate and read again on every activity result, so drawer gating follows license
	 * changes made in other screens.
	 */
	private LicenseStatus licenseStatus = null;

	private boolean panicLicense = false;
	
	/**
	 * openDrawerSection indexes values() by list position, so the constant order must match
	 * R.array.drawer_array; positions 0 to 7 are valid and any higher one throws.
	 */
	private enum DrawerSection {
		MY_PROFILE,
		PANIC_CONFIG,
		MANAGE_GATES,
		TIME_SHIFT_MANAGER,
		PROFILE_MANAGER,
		HOLIDAY_MANAGER,
		APP_CONFIG,
		APP_INFO;
	}

	HomeFragment homeFragment;
	
	/**
	 * Set to true only after a successful gesture comparison or local login result.
	 */
	public boolean autenticated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The service is started before the login check, so it is started even when the user is
		// sent to LoginActivity.
		startService(new Intent(getApplicationContext(),BluetoothService.class));
        utils = new Utils(this);	    
		if(utils.getUserId() != -1){
			// The unlock screen is requested before the layout is built; the rest of setup
			// continues, and the unlock result arrives later in onActivityResult.
			if (utils.isAppBlocked()) {
				checkLockScreen();
			}
			
			setContentView(R.layout.activity_main);

			currentTitle = originalTitle = getTitle();
			drawerItems = getResources().getStringArray(R.array.drawer_array);
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerList = (ListView) findViewById(R.id.left_drawer);

			// A transparent scrim leaves the content undimmed; the list background 0x99000000 is
			// black at alpha 0x99, about 60% opaque.
			mDrawerLayout.setScrimColor(Color.TRANSPARENT);
			drawerList.setAdapter(new ArrayAdapter<String>(this,R.layout.drawer_list_item, drawerItems));
			drawerList.setOnItemClickListener(new DrawerItemClickListener());

			drawerList.setBackgroundColor(0x99000000);
			drawerList.setHeaderDividersEnabled(true);

			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);

			drawerToggle = new DrawerToggleListener(this,
					this,
					mDrawerLayout,
					R.drawable.drawer_shadow,
					R.string.open_drawer,
					R.string.close_drawer);

			// Must be set before any drawer click, because openDrawerSection dereferences
			// licenseStatus for three sections.
			licenseStatus = utils.gateLicensesType();
			panicLicense = utils.hasPanicLicense();

			mDrawerLayout.setDrawerListener(drawerToggle);
			setHomeFragment();

			// Sent on every creation with a logged-in user, after the home fragment is committed.
			sendBroadcast(new Intent("com.gardera.MySafety.android.START_SCHEDULE"));
		}else{
			startActivity(new Intent(ParentActivity.this, LoginActivity.class));
			finish();
		}
	}
	
	private void checkLockScreen() {
		// In gesture mode, a fresh login (JUSTLOGGEDIN true) creates a new pattern and otherwise
		// the stored one is compared. In login mode, the local login is skipped right after a
		// fresh login. Any other method shows nothing.
		if(utils.getMethodBlock().equals(Constants.METHOD_BLOCK_GESTUAL)) {
			if(this.getIntent() != null && getIntent().getBooleanExtra(Constants.JUSTLOGGEDIN, false)) {
				Intent i = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, this, LockPatternActivity.class);
				startActivityForResult(i, REQ_CREATE_PATTERN);
			} else {
				char[] pattern = utils.getGesturePassword();
				Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
						this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
				Intent forgotPIntent = new Intent(getApplicationContext(), MyProfileFragment.class);
				intent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, forgotPIntent);
				intent.putExtra(LockPatternActivity.EXTRA_PENDING_INTENT_FORGOT_PATTERN, true);
				startActivityForResult(intent, CONFIRM_GESTURE);
			}
		} else if(utils.getMethodBlock().equals(Constants.METHOD_BLOCK_LOGIN)) {
			if(this.getIntent() == null || !getIntent().getBooleanExtra(Constants.JUSTLOGGEDIN, false)) {
				startActivityForResult(new Intent(this, LocalLoginActivity.class), REQ_CONFIRM_LOGIN);
			} 
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int id, MenuItem item) {
		// Stays true for the refresh and home items; only the fall-through branches take the
		// result from super.
		boolean retorno = true;
		if(item.getItemId() == R.id.refresh) {
			new SyncUI(this,new SyncStatusCallback(this)).execute();
		}else if(item.getItemId() == R.id.menu_home){
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			if(mDrawerLayout.isDrawerVisible(drawerList))
				mDrawerLayout.closeDrawer(drawerList);
			else
				mDrawerLayout.openDrawer(drawerList);
		} else if (mDrawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
			if (drawerToggle.onOptionsItemSelected(item)){
			}
			else{
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				retorno =  super.onMenuItemSelected(id, item);
			}
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			retorno = super.onMenuItemSelected(id, item);
		}
		return retorno;
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			openDrawerSection(position);
		}
	}
	
	/**
	 * allow stays true for ungated sections and is set from a license for gated ones. For example,
	 * position 3 is TIME_SHIFT_MANAGER, which opens only if hasFullGateControl is true and
	 * otherwise shows the no-license toast.
	 */
	private void openDrawerSection(int i) {
		boolean allow = true;
		Intent intent;
		switch (DrawerSection.values()[i]) {
			case MY_PROFILE:
				intent = new Intent(this, ProfileFragmentActivity.class);
				// Every section uses request code 123123, so each return goes through the lock
				// re-check in onActivityResult.
				startActivityForResult(intent, 123123);
				break;
			case PANIC_CONFIG:
				allow = panicLicense;
				if (allow) {
					intent = new Intent(this, PanicConfigActivity.class);
					startActivityForResult(intent, 123123);
				}
				break;
			case MANAGE_GATES:
				intent = new Intent(this, AccessibleGatesActivity.class);
				startActivityForResult(intent, 123123);
				break;
			case TIME_SHIFT_MANAGER:
				if (licenseStatus.hasFullGateControl()) {
					intent = new Intent(this, AccessSchedulesActivity.class);
					startActivityForResult(intent, 123123);
				}
				else{
					allow = false;
				}
				break;
			case PROFILE_MANAGER:
				if (licenseStatus.hasFullGateControl()) {
					intent = new Intent(this, AccessProfileManagerFragment.class);
					startActivityForResult(intent, 123123);
				}
				else{
					allow = false;
				}
				break;
			case HOLIDAY_MANAGER:
				if (licenseStatus.hasAnyManagedGate()) {
					intent = new Intent(this, HolidayFragment.class);
					startActivityForResult(intent, 123123);
				}
				else{
					allow = false;
				}
				break;
			case APP_CONFIG:
				intent = new Intent(this, AppConfigActivity.class);
				startActivityForResult(intent, 123123);
				break;
			case APP_INFO:
				intent = new Intent(this, AppInfoActivity.class);
				startActivityForResult(intent, 123123);
				break;
		}
		
			if (allow)
				drawerList.setItemChecked(i, false);
			else {
				// There is no license available for this drawer option
				Toast.makeText(this, R.string.err_no_license, Toast.LENGTH_SHORT).show();
			}
	}
	
    /**
     * Keeps currentTitle in step with whatever is shown in the action bar.
     */
    @Override
    public void setTitle(CharSequence title) {
        currentTitle = title;
        getActionBar().setTitle(currentTitle);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Finishes if the user id has gone back to -1 while this activity was in the background.
    	if(utils.getUserId() == -1){
    		this.finish();
    	}
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onCreate's state restore makes the toggle icon match the drawer's actual
        // open or closed state.
        drawerToggle.syncState();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
	/**
	 * Replaces whatever is in content_frame with a new HomeFragment and keeps a reference to it in
	 * homeFragment.
	 */
	public void setHomeFragment() {

		homeFragment  = new HomeFragment(); 
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, homeFragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * These codes differ from CONFIRM_GESTURE (6624) and from 123123, so each result reaches its
	 * own case.
	 */
	private static final int REQ_CREATE_PATTERN = 5121;
	private static final int REQ_CONFIRM_LOGIN = 6623;

	@Override
	public void onActivityResult(int responseCode, int resultCode, Intent data) {
		// License flags are refreshed before any case runs, even for results this method otherwise
		// ignores.
		licenseStatus = utils.gateLicensesType();
		panicLicense = utils.hasPanicLicense();
		switch (responseCode) {
		case REQ_CREATE_PATTERN:
			if(resultCode == RESULT_OK) {
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				utils.saveGesturePassword(pattern);
				utils.setMethodBlockApp(Constants.METHOD_BLOCK_GESTUAL);
			} else if(resultCode == 2 || resultCode == RESULT_CANCELED ) {
				utils.setMethodBlockApp(Constants.METHOD_NOT_BLOCKED);
			}
			break;
		case CONFIRM_GESTURE:
			switch(resultCode){
			case RESULT_OK:{
				autenticated = true;
				break;
			}
			// Result code 3 from the gesture screen moves the user on to the local login screen,
			// whose outcome arrives under REQ_CONFIRM_LOGIN.
			case 3: {
				// password activity
				Intent intent = new Intent(this, LocalLoginActivity.class);
				startActivityForResult(intent, REQ_CONFIRM_LOGIN);
				break;
			}
			// Cancelling the unlock closes this activity.
			case RESULT_CANCELED: {
				finish();
				break;
			}
			}
			break;
		case REQ_CONFIRM_LOGIN:
			switch(resultCode){
			case RESULT_OK:{
				autenticated = true;
				break;
			}
			case RESULT_CANCELED: {
				finish();
				break;
			}
			}
			break;
		case 123123:{
			// ProfileFragmentActivity sets RESULT_OK as soon as it starts, so only screens that
			// return a cancel trigger the re-lock.
			if (resultCode == RESULT_CANCELED && utils.isAppBlocked())
				checkLockScreen();
			break;
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Broadcast through the application context after super.onDestroy, announcing that this
		// activity is gone.
		ParentActivity.this.getApplicationContext().sendBroadcast(new Intent(Constants.COM_PHI_INELTEC_SERVICES_APP_EXIT));
	}
}
