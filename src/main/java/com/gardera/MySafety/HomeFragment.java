/*
 * Home screen with the gate trigger, panic and find-me buttons and a link to the web reports. On
 * attach it binds to BluetoothService through HomeBluetoothServiceConnection; toggleFindMe does
 * nothing until bluetoothService is set. While the view exists, panicReceiver listens for panic
 * start and stop broadcasts; onDestroyView unbinds the service and unregisters the receiver. Panic
 * and find-me states are kept in Utils, and the animations are matched to them when the view is
 * built. Panic is started or stopped only by broadcasting, so the receiver and the stored state
 * must agree.
 */
package com.gardera.MySafety;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.db.tools.TrackingCursor;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import java.util.ArrayList;

public class HomeFragment extends Fragment{

	Utils utils;
	AlertDialog dialog;
	private Button gateTriggerButton;
	
	private Button panicButton;
	private Button findMeButton;
	private AnimationDrawable findMeAnimation;
	BluetoothService bluetoothService;
	AnimationDrawable panicAnimation;
	Handler handler = new Handler();
	Toast toast = null;
	
	/**
	 * A second connection, used only by pendingListCreation to bind the service again so the
	 * whitelist is reloaded.
	 */
	ServiceConnection whitelistConnection = new UpdateGatesServiceConnection(this);
	ServiceConnection serviceConnection = new HomeBluetoothServiceConnection(this);
	
	int pendingAction = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Intent i = new Intent(getActivity(), BluetoothService.class);
		getActivity().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
	};
	
	public void pendingListCreation(){
		
		// Logs only when the tag is loggable at INFO.
		if(Log.isLoggable("MySafety_UI", Log.INFO))
			Log.i("MySafety_UI", "Alerações foram feitas em elementos que impactam na whitelist. Recarregando a whitelist");
		
		Intent i = new Intent(getActivity(), BluetoothService.class);
		getActivity().bindService(i, whitelistConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
	    final View view = inflater.inflate(R.layout.frag_home, container,false);
	    utils = new Utils(getActivity());

		
		IntentFilter panicFilter= new IntentFilter();
        panicFilter.addAction(Constants.ACTION_PANIC_START_WITHOUT_ACTIONS.getAction());
        panicFilter.addAction(Constants.ACTION_PANIC_START.getAction());
        panicFilter.addAction(Constants.ACTION_PANIC_START_WITHOUT_LICENSES);
        panicFilter.addAction(Constants.ACTION_PANIC_STOP.getAction());
        
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view.
        getActivity().registerReceiver(panicReceiver, panicFilter);
	    
	    gateTriggerButton = (Button)view.findViewById(R.id.gateTrigger);
	    gateTriggerButton.setOnClickListener(new HomeGateOpenListener(this));
	    
	    panicButton = (Button)view.findViewById(R.id.switchPanic);
	    // Index 1 of the compound drawables is the top drawable; it must be an AnimationDrawable
	    // or the cast fails.
	    panicAnimation = (AnimationDrawable) panicButton.getCompoundDrawables()[1];
	    
	    // Passing the stored state means no broadcast can be sent: only the animation is matched,
	    // or the license dialog shows when panic is stored as on but no panic license is held.
	    applyPanicState(utils.isOnPanic(),false);
	
	    panicButton.setOnClickListener(new PanicButtonClickListener(this));
	    
	    findMeButton = (Button)view.findViewById(R.id.switchFindMe);
	    findMeAnimation = (AnimationDrawable) findMeButton.getCompoundDrawables()[1];
	    
	    
	    // Only the animation restarts; findMeCountdown is still 0 here.
	    if(utils.isFindingME())
	    	findMeAnimation.start();
	    
	    findMeButton.setOnClickListener(new KeyButtonClickListener(this));
	   
	    TextView txt = (TextView) view.findViewById(R.id.openWebCRBReport);
	    txt.setText(Html.fromHtml(getString(R.string.open_web_crb_reports)));
	    txt.setTextColor(Color.WHITE);
	    txt.setMovementMethod(LinkMovementMethod.getInstance());
 
	    return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each call has its own try, so an unbind that throws because the service is not bound
		// does not skip unregistering the receiver.
		try{
			getActivity().unbindService(serviceConnection);
		}catch(Exception e){}
		try{
			getActivity().unregisterReceiver(panicReceiver);
		}catch(Exception e){}
	};
	
	
	@Override
	public void onResume() {
		super.onResume();
		TrackingCursor.showState();
	}
	
	/**
	 * Ticks left before find-me turns itself off; toggleFindMe sets it to 10.
	 */
	int findMeCountdown = 0;
	
	
	void countdownFindMe(){
		
		// Each call takes one tick and posts FindingMeRunnable one second later while ticks
		// remain. Starting from 10, the tenth call brings the count to 0 and turns find-me off.
		if(findMeCountdown > 0 && utils.isFindingME()){
			findMeCountdown--;
			if(findMeCountdown > 0){
				new Handler().postDelayed(new FindingMeRunnable(this), 1000);
			}else{
				if(utils.isFindingME()){
					findMeCountdown = 0;
					utils.setFindingME(false);
					findMeAnimation.stop();
					findMeAnimation.selectDrawable(0);
				}	
			}
		}else{
			// Reached when no ticks are left or find-me was already turned off; clears the stored
			// flag and resets the animation to its first frame.
			if(utils.isFindingME()){
				findMeCountdown = 0;
				utils.setFindingME(false);
				findMeAnimation.stop();
				findMeAnimation.selectDrawable(0);
			}	
		}
	}	
	
	void toggleFindMe(){
		
		// Returns silently when the service is not bound, its BLE API is not running, or
		// isBluetooth40On is below 1.
		if(bluetoothService == null || 
				!bluetoothService.isBLEApiRunning() ||
				!(bluetoothService.isBluetooth40On() >= 1))
			return;
		
		try{
			if(utils.isFindingME() == false){
				// Response 0 starts the animation and the countdown and returns before the toast;
				// 1, 2 and any other value pick an error message shown as a long toast.
				int response = bluetoothService.galnoRa.acionaOutputCRB(2);
				String error = null;
				switch (response) {
					case 0:
						findMeAnimation.start();
						utils.setFindingME(true);
						findMeCountdown = 10;
						countdownFindMe();
						return;
					case 1:
						error = getActivity().getString(R.string.err_no_mycrb);
					break;
					case 2:
						error = getActivity().getString(R.string.err_crb_not_connected);
					break;
					
					default:
						error =getActivity().getString(R.string.err_general_find_me_error); 
						break;
					}
				
				Toast.makeText(getActivity(),error, Toast.LENGTH_LONG).show();
			}else{
				findMeCountdown = 0;
				bluetoothService.galnoRa.acionaOutputCRB(0);
				utils.setFindingME(false);
				findMeAnimation.stop();
				findMeAnimation.selectDrawable(0);
			}
		}catch(Exception e) {
			e.printStackTrace();
			Utils.showBLEServiceError(getActivity());
		}
	}
	
	final void showNoLicenseDialog(){

		ArrayList<String> l1 = new ArrayList<String>();
		l1.add("Associar licença");
		l1.add("Adquirir licença ou produtos");
		l1.add("Informações de utilização");
		l1.add("Voltar");

	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
	           R.layout.dialog_no_licence, l1);
			
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
	    builder.setTitle(R.string.dialog_no_panic_license);
	    // The first option is preselected, and HomeDialogClickListener handles the choice.
	    builder.setSingleChoiceItems(adapter, 0, new HomeDialogClickListener(this));
	    
		dialog = builder.create();
		dialog.show();
	}
	
	final void showNoPanicActionsDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setNeutralButton(R.string.btn_fechar, new HomeNoOpClickListener(this));
		builder.setTitle(R.string.dialog_t_no_panic_actions);
		builder.setMessage(R.string.dialog_m_no_panic_acions);
		
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	
	
	/**
	 * Turning panic on without a panic license only shows the license dialog and changes nothing
	 * else. A start or stop broadcast is sent only when the request differs from the stored panic
	 * state, and then panicReceiver moves the animation and the key's output; otherwise the
	 * animation follows the requested state here.
	 */
	final void applyPanicState(boolean checked, boolean isTest){
		final boolean on = checked;
		
		if(on && !utils.hasPanicLicense()){
			showNoLicenseDialog();
			return;
		}

		if(on && utils.isOnPanic() && !panicAnimation.isRunning()){
			panicAnimation.start();
		}
		
		if(!on && !utils.isOnPanic() && panicAnimation.isRunning()){
			panicAnimation.stop();
			panicAnimation.selectDrawable(0);
		}
		
		if (on && !utils.isOnPanic() ){
			
			boolean needLocation = utils.getTrackPreference();
			
			// Sends the start broadcast at once when tracking is off or GPS is on. Otherwise it
			// warns and queues PanicStartRunnable on the main looper 30000 ms, that is 30 s,
			// later.
			if(!needLocation || utils.isGpsOn()){
				Intent i = new Intent(Constants.ACTION_PANIC_START);
				i.putExtra("TESTE", isTest);
				getActivity().sendBroadcast(i);
			}else{
				Utils.warnDialog(getActivity(), 
										R.string.unavailable_location,
										R.string.enable_your_phone_location_for_tracking,
										true);
				new Handler(getActivity().getMainLooper()).postDelayed(new PanicStartRunnable(this, isTest), 30000);
			}
		}
		else if (!on && utils.isOnPanic()){
			
			Intent i = new Intent(Constants.ACTION_PANIC_STOP);

			getActivity().sendBroadcast(i);
		}

	}
	
	
	/**
	 * Set up as a field, so it already exists when onCreateView registers it.
	 */
	BroadcastReceiver panicReceiver = new HomePanicBroadcastReceiver(this);
	
	
}
