package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.LicenseType;
import com.gardera.ineltec.vo.PanicLicense;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Activity specialy created to list the panic product licenses.
 *
 *
 */
public class PanicLicenseListActivity extends Activity
{
	DBFacade dbFacade;
	SQLiteDatabase database;
	PanicLicenseAdapter adapter;
	Utils utils;
	AlertDialog dialog;
	boolean dirty = false;
	boolean deleteMode;
	
	/**
	 * Instantiates the view and the database related stuff.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.panic_list );
		setTitle( "Licenças de pânico" );
		
		// The application context is used, so the facade is not tied to this activity.
		dbFacade = new DBFacade(getApplicationContext());
		database = dbFacade.getReadableDatabase();
		
		ListView listView = (ListView) findViewById(R.id.listViewPanicProducts);
		listView.setEmptyView( findViewById( R.id.emptyElement ) );
		// The adapter owns the cursor; onDestroy closes it through getCursor.
		adapter = new PanicLicenseAdapter(this, queryPanicLicenses(database), true);
		utils = new Utils( this );

		listView.setAdapter(adapter);
		
		// associate the click listener
		listView.setOnItemClickListener( new PanicLicenseItemClickListener( this ) );

		//Allow back activity through action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
    }
	
	/**
	 * Gets (opens if needed) the database to query the panic licenses.
	 * Sets the cursor to the first position if any.
	 * 
	 * @param database
	 * @return
	 */
	Cursor queryPanicLicenses( SQLiteDatabase database )
	{
		// If the given database was closed, a fresh readable one from the facade is queried.
		if( !database.isOpen() )
			database = dbFacade.getReadableDatabase();
		
		// Only non-deleted licenses whose licenseType equals the enum name PANIC are listed,
		// ordered by _id.
		Cursor cursor = database.query("License", null, "_deleted=0 AND licenseType=?", new String[]{ LicenseType.PANIC.name() }, null, null, "_id");
		
		// move the cursor to the first item
		cursor.moveToFirst();
		return cursor;
	}
	
	/**
	 * Creates the action bar items.
	 * 
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// No items are inflated; returning true still lets the menu be shown.
		return true;
	}
	
	/**
	 * Called when an option is called.
	 * 
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// Finishes on home and still returns super's result.
				this.finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Closes the cursor, the database and the facade.
	 */
	@Override
	protected void onDestroy()
	{
		try
		{
			this.adapter.getCursor().close();
		}
		catch( Exception e )
		{
			// nothing to do
		}
		try
		{
			this.database.close();
		}
		catch( Exception e )
		{
			// nothing to do
		}
		try
		{
			this.dbFacade.close();
		}
		catch( Exception e )
		{
			// nothing to do
		}
		super.onDestroy();
	}
	
	/**
	 * Cursor adapter for the list that will display the panic licenses.
	 * 
	 *
	 */
	class PanicLicenseAdapter extends CursorAdapter 
	{
		
		public PanicLicenseAdapter(Context context, Cursor c, boolean autoRequery) 
		{
			super(context, c, autoRequery);
		}
	
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) 
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			// set the layout for the item
			return inflater.inflate(R.layout.item_paniclist, parent, false);
		}
	
		@Override
		public void bindView(View view, Context context, Cursor cursor) 
		{
			License license = new License(cursor);
			TextView licenseNumberTextView = (TextView) view.findViewById(R.id.licenseNbr);
			TextView panicListExpireDate =  (TextView) view.findViewById(R.id.panicListExpireDate);
			String dateFormat = "dd/MM/yyyy";
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			// The expire date is epoch milliseconds, formatted in the device's default time zone;
			// in UTC, 0 shows as 01/01/1970.
			String expireDate = formatter.format(new Date(license.getExpireDate()));
			panicListExpireDate.setText(expireDate);
			licenseNumberTextView.setText( getString( R.string.license_label_with_id, license.getId() ) );
			TextView emailTextView = (TextView) view.findViewById(R.id.panicListEmail);
			// Default text, kept unless an email is associated or the license has expired.
			emailTextView.setText(R.string.clique_para_associar);
			
			PanicLicense panicLicense= null;
			try
			{
				panicLicense= dbFacade.getPanicLicenseFromLicenseId( license.getId() );
				
				// An associated email takes precedence; "expired" shows only for a license with no
				// email.
				if( panicLicense != null && panicLicense.getEmail() != null && !panicLicense.getEmail().isEmpty() )
				{
					emailTextView.setText( getString( R.string.panic_license_label, panicLicense.getEmail() ) );
				}
				else
				{
					if (license.getExpireDate() < System.currentTimeMillis())
					{
						emailTextView.setText(R.string.expired_license);
					}
				}
			}
			catch(Exception e)
			{
				// A failed lookup is logged and the row keeps its default text.
				Log.e( "MySafety_DB", "No panic license with license Id found", e );
			}
		}
	}
}
