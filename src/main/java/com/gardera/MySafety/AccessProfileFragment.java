/*
 * Edits one access profile on two swiped pages, a details form and its associated schedules, with
 * action bar tabs linked to those pages. The profile id comes from the "access" intent extra, and
 * -1 means a new profile. An existing profile is loaded at creation and flagged as a master
 * profile when its name matches either of the two fixed profile names. Save and delete run from
 * the menu. Save reads the details page and any schedule list passed in through
 * setAssocietedSchedules, while delete soft-deletes the profile inside one transaction.
 */
package com.gardera.MySafety;

import android.app.ActionBar;
import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.gardera.ineltec.adapter.ProfilePageAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.AccessSchedules;
import com.gardera.ineltec.vo.GateType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccessProfileFragment extends FragmentActivity {

	ActionBar actionBar;
	private ViewPager pager;
	ActionBar.Tab detailsTab;
	ActionBar.Tab schedulesTab;
	DBFacade db;

	ProfileManagerDetailsFragment detailsFragment;

	/**
	 * Stays -1 until a profile is loaded or first saved. Save replaces it with the id returned by
	 * persistence, so later saves on the same screen update that row rather than inserting a new
	 * one.
	 */
	long profileId = -1;
	private boolean masterProfile = false;

	/**
	 * Stays null until setAssocietedSchedules is called. Save then links each listed schedule to
	 * the saved profile id, and a null list links nothing.
	 */
	List associatedSchedules;
	AccessProfile profile;
	private ProfilePageAdapter pageAdapter;
	ArrayList pages;

	GateType gateType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.profile_manager);
		pager = (ViewPager) this.findViewById(R.id.pager_profile);
		db = new DBFacade(getApplicationContext());
		profileId = getIntent().getLongExtra("access", -1);
		if (profileId != -1) {
			profile = db.getAccessProfileById(profileId, db.getReadableDatabase());
			if(profile.getName().equals(Constants.NAME_PROFILE_ALL_ALLOWED) || profile.getName().equals(Constants.NAME_PROFILE_ALL_BLOCKED))
				masterProfile = true;
		}
		this.setTitle("Perfil");
		pages = new ArrayList();
		pages.clear();
		detailsFragment = new ProfileManagerDetailsFragment();
		pages.add(detailsFragment);
		pages.add(new AssociatedSchedulesFrag());
		actionBar = this.getActionBar();
		pageAdapter = new ProfilePageAdapter(getFragmentManager(), pages);
		pager.setAdapter(pageAdapter);

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(true);

		detailsTab = actionBar.newTab().setText(R.string.tab_access_profile_details);
		schedulesTab = actionBar.newTab().setText(R.string.tab_access_profiles_schedules);

		// Tab order must match the order of pages: tab 0 drives the details page at index 0 and
		// tab 1 drives the schedules page at index 1.
		detailsTab.setTabListener(new ViewPagerTabListener((Fragment) pages.get(0), this, pager));
		schedulesTab.setTabListener(new ViewPagerTabListener((Fragment) pages.get(1), this, pager));

		actionBar.addTab(detailsTab);
		actionBar.addTab(schedulesTab);

		pager.setOnPageChangeListener(new AccessProfilePageListener(this));
		actionBar.show();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Se o perfil atual é um perfil mestre. Ex.: o perfil "Liberado Geral" e o
	 * "Bloqueado".
	 */
	public boolean isMasterProfile() {
		return masterProfile;
	}

	/**
	 * Define se o perfil atual é um perfil mestre. Ex.: o perfil "Liberado
	 * Geral" e o "Bloqueado".
	 */
	public void setMasterProfile(boolean masterProfile) {
		this.masterProfile = masterProfile;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_delete:
			SQLiteDatabase _db = null;
			try {
				_db = db.getReadableDatabase();
				// The device check and the writes share one transaction. Returning early at the
				// check leaves it unmarked, so the finally block ends it without committing
				// anything.
				_db.beginTransaction();
				// A profile still linked to any gate device is not deleted; the user gets a toast
				// and the screen stays open.
				if (db.profileHasGateDeviceAssociation(profile.getId(), _db) > 0) {
					Toast.makeText(getApplicationContext(), R.string.exists_devices_associated, Toast.LENGTH_SHORT).show();
					return true;
				}
				// Deletion is a soft delete: the profile's schedule links are cleared, then the
				// profile is flagged and persisted rather than removed.
				profile.setDeleted();
				db.deleteAssociatedSchedules(profile, _db);
				db.persistAccessProfile(profile, false, _db);
				_db.setTransactionSuccessful();
			} finally {
				if (_db != null) {
					_db.endTransaction();
					_db.close();
				}
			}
			this.finish();
			break;
		case R.id.action_save:
			AccessProfile _profile = db.getAccessProfileByName(detailsFragment.getName());
			// A name match is only a conflict when it belongs to a different profile id, so saving
			// a profile under its own current name still works.
			if (_profile != null && profileId != _profile.getId()) {
				Toast.makeText(getApplicationContext(), R.string.already_exists_profile_for_this_name, Toast.LENGTH_SHORT).show();
				return true;
			}
			if (detailsFragment.getName().length() <= 0) {
				Toast.makeText(getApplicationContext(), R.string.enter_valid_name, Toast.LENGTH_SHORT).show();
				return true;
			}
			Utils utilss = new Utils(this);
			// A new profile is created for the current user id. An existing profile keeps the
			// loaded object and has its id set again.
			if (profileId == -1)
				profile = new AccessProfile(utilss.getUserId());
			else
				profile.setId(profileId);
			gateType = GateType.None;
			// Both boxes checked gives Both, only main gate gives Car, only pedestrian gives
			// Pedestrian, and neither leaves None. For example, main checked with pedestrian
			// unchecked yields Car.
			if (detailsFragment.isPedestreChecked() && detailsFragment.isMainGateChecked()) {
				gateType = GateType.Both;
			} else if (detailsFragment.isMainGateChecked()) {
				gateType = GateType.Car;
			} else if (detailsFragment.isPedestreChecked()) {
				gateType = GateType.Pedestrian;
			}
			profile.setGateType(gateType);
			profile.setName(detailsFragment.getName());
			profile.setExpireDate(detailsFragment.getExpireDate());
			profileId = db.persistAccessProfile(profile, false);
			if (associatedSchedules != null) {
				Iterator iterator = associatedSchedules.iterator();
				while (iterator.hasNext()) {
					AccessSchedules schedule = (AccessSchedules) iterator.next();
					db.associateScheduleToProfile(schedule.getId(), profileId);
				}
			}
			// Flags that a list must be built again after this change. The screen stays open, and
			// returning true keeps the superclass from also handling the item.
			utilss.setPendingListCreation();
			Toast.makeText(getApplicationContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
			return true;

		default:
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	public void setAssocietedSchedules(List schedules) {
		this.associatedSchedules = schedules;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for every item; the menu actions are handled in onMenuItemSelected.
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		// Tabs are removed and navigation is reset to standard before the pager views are dropped.
		// A failure while closing the database is ignored so destruction still completes.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		pager.removeAllViews();
		try {
			db.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}
}
