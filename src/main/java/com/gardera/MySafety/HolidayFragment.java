/*
 * Activity that lists every holiday in the Holiday table not flagged deleted, ordered by month and
 * day, and adds new ones through the holiday dialog. onCreate opens the database, fills a
 * ListHolidayAdapter and sends item clicks to HolidayItemClickListener. The add menu item builds a
 * Holiday for the current user and gives HolidayDismissListener the dialog's dismissal.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.gardera.ineltec.adapter.ListHolidayAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Holiday;

public class HolidayFragment  extends FragmentActivity{

	ListHolidayAdapter adapter;
	DBFacade dbFacade;
	SQLiteDatabase database;
	Utils utils;
	DialogInterface.OnDismissListener dismissListener = new HolidayDismissListener(this);
	
	@Override
	protected void onDestroy() {
		// Each close has its own try, so one failure does not stop the rest or super.onDestroy.
		try{
			adapter.getCursor().close();
		}catch(Exception e){}
		try{
			database.close();
		}catch(Exception e){}
		try{
			dbFacade.close();
		}catch(Exception e){}
		super.onDestroy();
	}
	
	final Cursor queryHolidays(){
		// Reopens the handle when it is no longer open, so a requery still works after it was
		// closed.
		if(database.isOpen() == false){
			database = dbFacade.getReadableDatabase();
		}
		
		// No gate filter here, unlike the gate holiday screen: all rows not flagged deleted are
		// returned.
		String filterQuery = "_deleted=0";
		return database.query("Holiday", null, filterQuery, null, null, null,"month,day");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is set to OK as soon as the activity is created.
		setResult(RESULT_OK);
		setTitle(R.string.manage_holidays);
		dbFacade = new DBFacade(this);
		database = dbFacade.getReadableDatabase();
		utils = new Utils(this);
		
        // The layout must be set before the list and empty views are looked up.
        setContentView(R.layout.frag_holiday);
		
        adapter = new ListHolidayAdapter(this, queryHolidays(), true);
        
		ListView listView = (ListView)findViewById(R.id.dayoffList);
		listView.setEmptyView(findViewById(R.id.emptyElement));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new HolidayItemClickListener(this));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.action_add_holiday:
				// The new holiday carries only the current user's id.
				long user_id = new Utils(getApplicationContext()).getUserId();
				final Holiday holiday = new Holiday(user_id);
				
				HolidayUtils utils = new HolidayUtils(this, holiday);
				utils.newHolidayConfigDialog(dismissListener);
				break;
				
		}
		return super.onMenuItemSelected(featureId, item);
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time it is prepared, so its items are never
		// added twice.
		menu.clear();
		getMenuInflater().inflate(R.menu.holiday, menu);
		return super.onPrepareOptionsMenu(menu);
	}
}
