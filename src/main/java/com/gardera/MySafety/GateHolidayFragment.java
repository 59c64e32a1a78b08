/*
 * Lists the holidays of the gate currently shown by GateViewActivity and adds new ones through the
 * holiday dialog. onCreateView takes the gate, opens a readable database through DBFacade and
 * passes the cursor from queryHolidays to a ListHolidayAdapter. Item clicks go to
 * GateHolidayItemClickListener and dialog dismissals go to GateHolidayDismissListener, and both
 * hold this fragment. queryHolidays reads gate, dbFacade and database, so it works only after
 * onCreateView has set them.
 */
package com.gardera.MySafety;

import android.app.Fragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.gardera.ineltec.adapter.ListHolidayAdapter;
import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateHoliday;

public class GateHolidayFragment extends Fragment{

	ListHolidayAdapter adapter;
	DBFacade dbFacade;
	SQLiteDatabase database;
	private ListView listView;
	private Gate gate;
	/**
	 * Built once with the fragment, then handed to every add-holiday dialog opened from the menu.
	 */
	DialogInterface.OnDismissListener dismissListener = new GateHolidayDismissListener(this);

	@Override
	public void onDestroy() {
		// Each close has its own try, so a failure in one, such as a null adapter when no view was
		// ever created, neither skips the other close nor super.onDestroy.
		try{
			adapter.getCursor().close();
		}catch(Exception e){}
		try{
			dbFacade.close();
		}catch(Exception e){}
		super.onDestroy();
	}
	
	final Cursor queryHolidays(){
		
		// Reopens the handle when it is no longer open, so a requery after a close still gets a
		// usable database.
		if(database.isOpen() == false){
			database = dbFacade.getReadableDatabase();
		}
		
		// Keeps only this gate's rows that are not flagged deleted, with the gate id bound as a
		// parameter; rows with the higher recurrent value sort first, then by month and day.
		String filterQuery = "id_gate=? and _deleted=0";
		return database.query("GateHoliday", null, filterQuery, new String[]{gate.getId().toString()}, null, null,
				"recurrent desc,month,day");

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View ragment =  inflater.inflate(R.layout.frag_gate_holiday, container,false);
		// Reads the static gate, so GateViewActivity must have set it before this view is created;
		// a null gate fails later in queryHolidays.
		this.gate = GateViewActivity.getCurrentGate();
        
        dbFacade = new DBFacade(getActivity());
		database = dbFacade.getReadableDatabase();
		
		listView = (ListView)ragment.findViewById(R.id.dayoffList);
		
		adapter = new ListHolidayAdapter(getActivity(), queryHolidays(), true);
		
		listView.setAdapter(adapter);
        listView.setEmptyView(ragment.findViewById(R.id.emptyElement));
        listView.setOnItemClickListener(new GateHolidayItemClickListener(this));

        // Without this call the framework never calls the options-menu callbacks below.
        setHasOptionsMenu(true);
		return ragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		// Clearing first means the holiday menu replaces items already in the menu instead of
		// being added beside them.
		menu.clear();
		inflater.inflate(R.menu.holiday, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.holiday, menu);
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
		switch (item.getItemId()) {
		case R.id.action_add_holiday:
			// A new holiday starts with only the current user's id and this gate's id.
			final GateHoliday holiday = new GateHoliday(Long.valueOf(new Utils(getActivity()).getUserId()), this.gate.getId());
			HolidayUtils utils = new HolidayUtils(getActivity(), holiday);
			utils.newHolidayConfigDialog(dismissListener);
			eventHandled = true;
			break;
		default:
			eventHandled = super.onOptionsItemSelected(item);
		}
		return eventHandled;
	}
}
