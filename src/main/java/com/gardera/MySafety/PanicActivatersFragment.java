/*
 * Lists the Panic_Activator rows that are not marked deleted, and lets the user add one by picking
 * a phone contact. onCreateView opens a readable database through DBFacade and binds a cursor over
 * that table to the ListView via the inner CursorAdapter. The add action starts the contacts
 * picker, and onActivityResult reads the picked contact's number, stores a new PanicActivator,
 * swaps in a fresh cursor and flags a sync. The database, cursor and facade opened here are shared
 * by these methods and closed together in onDestroy.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.PanicActivator;

/**
 * Fragment that lists panic activator phones
 * 
 *
 */
public class PanicActivatersFragment extends Fragment 
{
	ListView listPanic;
	Utils utils;
	/**
	 * Opened in onCreateView and kept for the fragment's life; onActivityResult reopens it if it
	 * was closed before querying again.
	 */
	SQLiteDatabase database;
	PanicActivatersAdapter adapter;
	DBFacade dbFacade;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{		
		View view = inflater.inflate(R.layout.frag_panic_activaters, container, false);
		listPanic = (ListView) view.findViewById(R.id.list_panic);
		dbFacade = new DBFacade( getActivity() );
		database = dbFacade.getReadableDatabase();
		
		// Soft-deleted rows are filtered out by the _deleted flag; onActivityResult repeats this
		// exact query so the list shows the same set after an insert.
		Cursor cursor = database.query("Panic_Activator", null, "_deleted = 0", null, null, null, null);
		// The adapter takes over this cursor, and onDestroy closes it through adapter.getCursor().
		adapter = new PanicActivatersAdapter( getActivity(), cursor, true);
		utils = new Utils( getActivity() );
		
		listPanic.setAdapter(adapter);
		// The empty view is shown instead of the list whenever the cursor has zero rows.
		listPanic.setEmptyView(view.findViewById(R.id.emptyElement));
		
		// associa o listener
		listPanic.setOnItemClickListener( new PanicActivatorItemClickListener( this ) );
				
		setHasOptionsMenu(true);		
		return view;
	}
	
	
	/**
	 * Closes the cursor, the database and the facade.
	 */
	@Override
	public void onDestroy()
	{
		// Each close sits in its own try so a failure in one step still lets the later ones run
		// and super.onDestroy is reached.
		try
		{
			this.adapter.getCursor().close();
		}
		catch( Exception e )
		{
			// warn something
		}
		try
		{
			this.database.close();
		}
		catch( Exception e )
		{
			// warn something
		}
		try
		{
			this.dbFacade.close();
		}
		catch( Exception e )
		{
			// warn something
		}
		
		super.onDestroy();
	}
	
	/**
	 * Enables/disables the options on the action bar. 
	 * 
	 * @param menu
	 * 			The menu.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu){
		// Positions 0 to 2 index the options menu built by the hosting activity, so that menu must
		// hold at least three items or getItem throws; only the third is left visible here.
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(false);
		menu.getItem(2).setVisible(true);
		super.onPrepareOptionsMenu(menu);		
	}
		
	
	/**
	 * Handles the click in the options (action bar).	 
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{	
		boolean ret;
		
		switch(item.getItemId())
		{
			case R.id.action_add_activator:
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				// 12456 is the request code that onActivityResult matches to recognise the result
				// of this pick.
				startActivityForResult(intent, 12456 );
				ret = true;
				break;
			
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}
	
	
	/**
	 * Receives the contact picked to be added as a panic activator.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Cursor cursor;
		switch (requestCode) 
		{
			case 12456:
				if (resultCode == Activity.RESULT_OK) 
				{
					// The returned URI points at the chosen contact; its _ID, display name and
					// HAS_PHONE_NUMBER flag are read from the first row before the cursor is
					// closed.
					Uri contactData = data.getData();
					cursor = getActivity().getContentResolver().query(contactData, null, null, null, null);
					if (cursor.moveToFirst()) 
					{
						String contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String hasPhone =cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						cursor.close();
						// HAS_PHONE_NUMBER is read as a string and is "1" when the contact has a
						// number; otherwise a dialog tells the user and nothing is stored.
						if (hasPhone.equalsIgnoreCase("1")) 
						{
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ contactID }, null);
							String phone = "";
				            // With several numbers the loop overwrites phone on each row, so the
				            // last row returned is the one kept.
				            while (cursor.moveToNext()) {
				                phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
				            } 
				            cursor.close();
				            String numberShort = phone;
				            // Only the last nine characters are kept, e.g. "+5511987654321" (14
				            // chars) becomes substring(5) = "987654321"; shorter numbers pass
				            // through unchanged.
				            if(phone.length() >= 9){
				            	numberShort = phone.substring(phone.length()-9);
				            }
				            
				            PanicActivator panicActivator = new PanicActivator( numberShort, name, new Utils(getActivity().getApplicationContext()).getUserId() );
				            
				            dbFacade.persistPanicActivator( panicActivator, false );
				            
							// reload the items
				            if(!database.isOpen())
				            {
				            	// The database may have been closed since onCreateView, so it is
				            	// reopened before the list is queried again.
				            	database = dbFacade.getReadableDatabase();
				            }
				            Cursor newCursor = database.query("Panic_Activator", null, "_deleted = 0", null, null, null, null);
				            // changeCursor closes the previous cursor, so the adapter keeps
				            // exactly one open cursor for onDestroy to close.
				            adapter.changeCursor(newCursor);
					        adapter.notifyDataSetChanged();

					        /* set to sync data with the server */
				            utils.setSyncMySafety();
						}
						else
						{
			        		AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
			        		dialog.setTitle( R.string.dialog_t_novo_ativador );
			        	    dialog.setMessage( R.string.err_novo_ativador_no_phone );
			        	    dialog.setPositiveButton( R.string.btn_ok , new PanicActivatorNoOpClickListener(this));
			        	    dialog.create().show();
			        	    // Returning here skips the break; nothing follows the switch, so the
			        	    // outcome is the same.
			        	    return;
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Adapter to bind the cursor to the ListView of Panic Activators
	 * 
	 *
	 */
	class PanicActivatersAdapter extends CursorAdapter 
	{
		public PanicActivatersAdapter(Context context, Cursor c, boolean autoRequery) 
		{
			super(context, c, autoRequery);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			//Retorna a view criada
			return inflater.inflate(R.layout.panic_activator_item, parent, false);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			// Reads the phone_number and name columns of the row the adapter has positioned the
			// cursor on.
			String number = cursor.getString(cursor.getColumnIndex("phone_number"));
			String name = cursor.getString(cursor.getColumnIndex("name"));
			
			TextView textNumber = (TextView) view.findViewById(R.id.phonenumber);
			textNumber.setText(number);
			
			TextView textName = (TextView) view.findViewById(R.id.name);
			// When the stored name equals the number, a dash is shown so the number is not printed
			// twice.
			if (name.equals(number))
				textName.setText("-");
			else
				textName.setText(name);
		}
	}
}
