package com.gardera.MySafety;

import GalnoRa.GalnoRa;
import GalnoRa.BleDevice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardera.ineltec.services.BluetoothService;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Tela intermediária para listar os BLEs encontrados na procura. Esta tela
 * exibe o nome e o endereço de cada BLE encontrado.
 */
public class ScanActivity extends Activity implements ServiceConnection 
{
	/**
	 * Intent extra keys shared with the activities that start this screen and read its result.
	 */
	public static final String ALREADY_ADDED_BLES_ATTR = "ALREADY_ADDED_BLES_ATTR";
	public static final String FILTER_DEVTYPE_ATTR = "FILTER_DEVTYPE_ATTR";
	public static final String DEVICE_NAME_ATTR = "DEVICE_NAME_ATTR";
	public static final String DEVICE_ADDRESS_ATTR = "DEVICE_ADDRESS_ATTR";
    public static final String SCAN_TITLE_ATTR = "SCAN_TITLE_ATTR";
    public static final String DEVICE_TYPE_ATTR = "DEVICE_TYPE_ATTR";

	private Button scanButton;
	private ListView deviceList;

	BluetoothService bluetoothService;

	Intent intent = null;
	DeviceAdapter deviceAdapter;
	/**
	 * Stays empty when the caller sends no FILTER_DEVTYPE_ATTR extra.
	 */
	private HashSet<Integer> filterDeviceTypes = new HashSet<Integer>();
	/**
	 * These addresses are still listed, only labelled as already registered.
	 */
	HashSet<String> alreadyAddedAddresses = new HashSet<String>(); 
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		
        setContentView(R.layout.activity_scan);
        
        if (intent.getStringExtra(SCAN_TITLE_ATTR) != null) {
        	setTitle( intent.getStringExtra(SCAN_TITLE_ATTR));
        }
        
		if (intent.getIntArrayExtra(FILTER_DEVTYPE_ATTR) != null) {
			int[] allowedDeviceTypes = intent.getIntArrayExtra(FILTER_DEVTYPE_ATTR);

			for (int i=0;i<allowedDeviceTypes.length;i++) {
				filterDeviceTypes.add(allowedDeviceTypes[i]);
			}
		}
		

		if (intent.getStringArrayExtra(ALREADY_ADDED_BLES_ATTR) != null) {
			String[] device_addresses = intent.getStringArrayExtra(ALREADY_ADDED_BLES_ATTR);

        	for (int i=0;i<device_addresses.length;i++) 
        		alreadyAddedAddresses.add(device_addresses[i]);
		}
	
		
		// bluetoothService stays null until onServiceConnected runs. The first scan starts from
		// there.
		bindService(new Intent(this,BluetoothService.class), this, Activity.BIND_AUTO_CREATE);

		
        deviceAdapter = new DeviceAdapter(); 
        deviceList = (ListView) findViewById(R.id.list_scanned_items); 
        deviceList.setAdapter(deviceAdapter); 
		deviceList.setOnItemClickListener(itemClickListener);

		
		scanButton = (Button) findViewById(R.id.scanBleBtn);

		
		scanButton.setOnClickListener(new ScanClickListener(this));
	 
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}	
	

	class DeviceAdapter extends BaseAdapter {

		private ArrayList<BleDevice> devices; 
		private LayoutInflater inflater; 

		public DeviceAdapter( ) { 
			
			devices  = new ArrayList<BleDevice>();
			this.inflater = getLayoutInflater( ); 
		}

		public boolean addDevice(BleDevice bleDevice){
			 
			// Duplicates are detected with BleDevice.equals, and a device of a type the caller did
			// not allow is left out. Returns true only when the device was added, so the caller
			// knows whether to refresh the list.
			boolean isNewDevice = !devices.contains(bleDevice) && (bleDevice == null
					|| filterDeviceTypes.isEmpty() || filterDeviceTypes.contains(bleDevice.tipoBle));
			
			if (isNewDevice) 
				devices.add(bleDevice);

			return isNewDevice;			
		}
 
		/**
		 * Inform the number of devices in the list for inclusion.
		 */
		public int getCount( ) { 
			return this.devices.size();
			 
		} 
		
		/**
		 * It retrieves a Device Item. 
		 */
		public Object getItem(int i) { 
			return this.devices.get(i); 
		} 
		
		/**
		 * Retrieve the index of the item in the list. 
		 */
		public long getItemId(int i) { 
				// The id is just the list position.
				return i; 
		} 

		/**
		 * It returns de view which will be added. 
		 */
		public View getView(int i, View view, ViewGroup viewGroup) { 

			
			BleDevice bleDevice =  this.devices.get(i);
			 
			// Rows are recycled, so only a new view is inflated. The text is set again on every
			// call.
			if (view == null) { 
				view = inflater.inflate(R.layout.scan_device_item, null); 			
				view.setTag("BLEITEM");
			} 
			
			if (bleDevice != null) {
				
				if (alreadyAddedAddresses.contains(bleDevice.deviceAddress)) {
					((TextView) view.findViewById(R.id.dev_info)).setText(
							getString(R.string.crb_already_registered, bleDevice.deviceName, bleDevice.deviceAddress));
				}
				else {
	
					((TextView) view.findViewById(R.id.dev_info)).setText(
							getString(R.string.crb_entry, bleDevice.deviceName, bleDevice.deviceAddress));
				}
			
			
			
				// Only tipoBle 2 and 3 have an icon. Other values clear the image a recycled row
				// may still show.
				if (bleDevice.tipoBle == 2)
					((ImageView) view.findViewById(R.id.icon_image_view)).setImageResource(R.drawable.icone_ble_portoes);
				else if	(bleDevice.tipoBle == 3)
					((ImageView) view.findViewById(R.id.icon_image_view)).setImageResource(R.drawable.icone_ble_celular);
				else
					((ImageView) view.findViewById(R.id.icon_image_view)).setImageDrawable(null);
				
				
	
			}
	
			return view; 
		} 
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Unbinding first still leaves the bluetoothService reference in place for stopScan to
		// use.
		unbindService(this);

		stopScan();
	}
	
	/**
	 * Created with the activity, so the delayed stop runs on the UI thread.
	 */
	final Handler handler = new Handler();
	final Runnable stopScanTask = new ScanExpiryRunnable(this);
	
	/**
	 * Helper que inicia o scanner de BLE
	 */
	final void startScan()
	{
		scanButton.setText(R.string.ongoing_scanning);
		bluetoothService.galnoRa.scanBleDevice(true);
		((AnimationDrawable) scanButton.getCompoundDrawables()[1]).start();
		// Stops the scan automatically after 15000 ms (15 s) unless stopScan removes the task
		// first.
		handler.postDelayed(stopScanTask, 15000);
		
		// Register the broadcast receiver to receive the scan notification (peripheral found).
		IntentFilter filter = new IntentFilter();
    	filter.addAction(GalnoRa.ACTION_SCAN);
		registerReceiver(scanReceiver, filter);
		
		if (Log.isLoggable("MySafety_UI",Log.INFO)) Log.i("MySafety_UI", "Scan em andamento...");
	}
	
	/**
	 * Helper que finaliza o escaneamento de BLE
	 */
	final void stopScan()
	{
		try {
			// Removes the pending automatic stop so it cannot run again after a manual stop.
			handler.removeCallbacks(stopScanTask);
	    	
			// If any step in this block throws, the remaining steps are skipped and only the log
			// line below runs.
			scanButton.setText(R.string.completed_scanning);
			((AnimationDrawable) scanButton.getCompoundDrawables()[1]).stop();
			((AnimationDrawable) scanButton.getCompoundDrawables()[1]).selectDrawable(0);
			bluetoothService.galnoRa.scanBleDevice(false);
	    	unregisterReceiver(scanReceiver);
		}
		catch (Exception e) {
			if (Log.isLoggable("MySafety_UI",Log.INFO)) Log.i("MySafety_UI", "Receiver já estava desregistrado");
		}
	}
	
	/**
	 * Instancia do listener que verificar qual o device foi setonado no scan para poder
	 * ser inserido nos bluetooth devices
	 */
	AdapterView.OnItemClickListener itemClickListener = new BleDeviceClickListener(this);
	
	/**
	 * Recebe o scan vindo da classe.
	 */
	private final BroadcastReceiver scanReceiver = new ScanResultReceiver(ScanActivity.this);

	/**
	 * Obtém o serviço de bluetooth e inicia o scan se o bluetooth estiver ligado
	 */
	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		bluetoothService = ((BluetoothService.LocalBinder) service).getService();

		if (Log.isLoggable("MySafety_UI",Log.INFO)) Log.i("MySafety_UI",  "BleServiceId " + bluetoothService.hashCode());

		// A value of 0 or less means Bluetooth 4.0 is off, and then no scan starts automatically.
		if (bluetoothService.isBluetooth40On() > 0)
			startScan();
	}

	public void onServiceDisconnected(ComponentName componentName)
	{

	}
}
