/*
 * Shows one gate device, chosen by the id_device, id_gate and id_user extras, with its
 * description, Bluetooth address and access profile. onCreate reads the license, device and gate
 * device through a short-lived DBFacade and connection, both closed before it returns.
 * queryAccessProfiles instead opens the df and db fields on demand; these are kept for later calls
 * and closed in onDestroy. Delete asks for confirmation and hands removal to
 * RemoveGateKeyClickListener.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.vo.AccessProfile;
import com.gardera.ineltec.vo.Device;
import com.gardera.ineltec.vo.GateDevice;
import com.gardera.ineltec.vo.License;

public class GateDeviceViewActivity extends Activity {

    EditText descriptionEdit;
    EditText addressEdit;
    TextView profileNameView;

    GateDevice gateDevice;
    Device device;

    AccessProfile ap;

    private long gateId;
    private long userId;
     private long deviceId;

    private License license;

    View.OnClickListener profileClickListener = new GateDeviceProfileClickListener(this);
    DBFacade df = null;
    SQLiteDatabase db = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        //informa que o titulo da activity faz parte do botao home
        getActionBar().setHomeButtonEnabled(true);
        // informa que o titulo da activity e clicavel
        getActionBar().setDisplayHomeAsUpEnabled(true);

        descriptionEdit = (EditText) findViewById(R.id.edt_dev_desc);

        addressEdit = (EditText) findViewById(R.id.edt_dev_addres);
        addressEdit.setEnabled(false);

        profileNameView = (TextView) findViewById(R.id.tvNameProfile);

        profileNameView.setOnClickListener(profileClickListener);

        deviceId =  getIntent().getLongExtra("id_device", -1);
        gateId = getIntent().getLongExtra("id_gate", -1);
        userId = getIntent().getLongExtra("id_user", -1);

		// This local connection shadows the db field, so the field stays untouched here and is
		// opened only by queryAccessProfiles.
		SQLiteDatabase db = null;

        DBFacade adf = null;

		try
		{
			adf = new DBFacade(this);

            license = adf.getManageGateLicense(gateId);
            
            db =
                    adf.getWritableDatabase();

            device =
					adf.getDevice(deviceId,
									userId,
									db);

            gateDevice =
                    adf.getGateDevice(gateId,
									  userId,
									  deviceId,
									  db);

			descriptionEdit.setText(gateDevice.getDescriptionManager());

			loadDetails(adf,db);

		}
		finally
		{
			if (db!=null) db.close();

			if (adf!=null) adf.close();
		}

		// Added after the description is filled in, so that the initial setText does not reach the
		// watcher.
		descriptionEdit.addTextChangedListener(new DescriptionTextWatcher(GateDeviceViewActivity.this));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try
		{
			if (db!=null) db.close();
		}
		catch (Exception ex){}
		try
		{
			if (df!=null) df.close();
		}
		catch (Exception ex){}

	}


	final void loadDetails(DBFacade dbFacade,
			SQLiteDatabase db)
	{
		this.setTitle(this.gateDevice.getDescriptionManager());

		addressEdit.setText(this.device.getBleInfo());


		// A missing profile is only logged, and the profile name view then keeps its layout text.
		ap = dbFacade.getAccessProfileById(this.gateDevice.getIdAccessProfile(),db);
		if (ap==null)
			Log.e("MySafety_UI", "Erro, nenhum perfil encontrado");
		else
			profileNameView.setText(ap.getName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_gate_device, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		case R.id.action_delete:
		{
			final AlertDialog.Builder builder =
					new AlertDialog.Builder(GateDeviceViewActivity.this);

			builder.setTitle(R.string.dialog_t_deletar);
			builder.setMessage(R.string.dialog_m_confirm_gatedevice_removal);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.btn_cancelar, null);
			builder.setPositiveButton(R.string.btn_sim,
									   new RemoveGateKeyClickListener(GateDeviceViewActivity.this));
			builder.create().show();


		}
		break;
		}
		// The superclass call runs even after home or delete was handled here.
		return super.onMenuItemSelected(featureId, item);
	}

	Cursor queryAccessProfiles()
	{

		Cursor cursor  = null;
		// Base filter: not deleted, not yet expired at the current time, and named one of the two
		// fixed profile constants bound to the second and third placeholders.
		String selection = "_deleted=0 and expire_date > ? and ( name in (?,?) )";
		String[] params =
				new String[]{String.valueOf(System.currentTimeMillis())
										,Constants.NAME_PROFILE_ALL_ALLOWED
										,Constants.NAME_PROFILE_ALL_BLOCKED};

		// Reopens from the df field when the connection is missing or closed, creating the facade
		// on first use with the application context.
		if (db==null || !db.isOpen())
		{
			if (df==null)
				df = new DBFacade(getApplicationContext());
			db = df.getReadableDatabase();
		}

		// Masking with 0xfffe clears the lowest bit, so limits of 20 and 21 both take this branch
		// and get only the two named profiles. A limit of 50 masks to 50 and goes to the else
		// branch.
		if ((license.getMaxElements() & 0xfffe) == 20)
			cursor = db.query("AccessProfile", null, selection, params, null, null, null);
		else
		{
			// Uses the same parameters but widens the filter to also return profiles whose id
			// appears in a non-deleted AccessProfile_Schedule row.
			selection =
					"_deleted=0 and expire_date > ? and ( name in (?,?) or _id in (select id_profile" +
							" from AccessProfile_Schedule where _deleted=0) )";

			cursor =
					db.query("AccessProfile", null, selection, params, null, null, null);
		}
		return cursor;
	}


}
