package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

/**
 * 
 * Fragment that contains a the user profile info and allows such info to be edited.
 * 
 *
 */
public class MyProfileFragment extends Fragment 
{
	EditText nameEdit,
			 emailEdit,
			 cpfEdit;
	DBFacade dbFacade;
	Utils utils;
	View rootView;
	Menu menu;
	private long userId;
	User user;
	
	/* activity state variables */
	boolean editing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
        // Focusable in touch mode lets the root view receive the key events that keyListener
        // handles.
        rootView = inflater.inflate( R.layout.frag_profile_user, container, false);
        rootView.setFocusableInTouchMode( true );
        rootView.setOnKeyListener(keyListener);
		utils = new Utils(getActivity());
		// Read once; showUser and the save action both load the user through this id.
		userId = utils.getUserId();
		
		nameEdit = (EditText) rootView.findViewById(R.id.edtName);
		emailEdit = (EditText) rootView.findViewById(R.id.edtEmail);
		cpfEdit = (EditText) rootView.findViewById(R.id.edtCPF);
		
		((TextView) rootView.findViewById(R.id.celID)).setText("IMEI: " + Utils.imeiGetter(getActivity()));
		((TextView) rootView.findViewById(R.id.btID)).setText("Bluetooth ID: " + Utils.btGetter());
				
		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		dbFacade = new DBFacade(getActivity());
		
		// Must run after dbFacade and the three fields are assigned, since showUser uses them.
		showUser();
        
        return rootView;
	}
	
	/**
	 * Show the user data in the GUI.
	 * 
	 */
	final void showUser()
	{
		// Reloads from the database on every call, so any text typed but not saved is replaced by
		// stored values.
		user = dbFacade.getUser(userId);
		
        // Name, email and CPF must be non-null in the stored user; a null field throws here.
        nameEdit.setText(user.getName().toString());
        emailEdit.setText(user.getEmail().toString());
        cpfEdit.setText(user.getCpf().toString());
		
		// Enables edition routine.
		nameEdit.setEnabled(editing);
		// Email and CPF stay disabled in both modes; only the name follows the editing flag.
		emailEdit.setEnabled(false);
		cpfEdit.setEnabled(false);
		
	}
	
	/**
	 * Add the menu options. 
	 * 
	 * @param menu
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_user_profile, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	/**
	 * Enables and Disables the menu's options. 
	 * 
	 * @param menu
	 */
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{		
		// Cleared and re-inflated on every prepare, so the visibility below always starts from the
		// resource's defaults.
		menu.clear();
		this.menu = menu;
		getActivity().getMenuInflater().inflate(R.menu.menu_user_profile, menu);
		
		// shows or hides the actions depending on the state we're in
		if( editing )
		{
			// hide the first item and show the fifth one
			menu.getItem(0).setEnabled(false).setVisible(false);
			// Indexes 0 and 4 depend on item order in menu_user_profile, which needs at least five
			// items; reordering it changes which actions toggle.
			menu.getItem(4).setEnabled(true).setVisible(true);
		}
		else
		{
			// hide the fifth item and show the first one
			menu.getItem(4).setEnabled(false).setVisible(false);
			menu.getItem(0).setEnabled(true).setVisible(true);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Listens to the selection or of one of the options. 
	 * 
	 * @param item 
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean returnValue = true;
		switch( item.getItemId() )
		{
			case android.R.id.home:
				// when we're in editing mode and the user taps the home action, we cancel editing
				// otherwise we close the activity
				if( !editing )
					getActivity().finish();
				else
					setNotEditable();
				// The result comes from super, so the activity may also handle the home action
				// after this.
				returnValue = super.onOptionsItemSelected(item);
				break;
			
			case R.id.action_logout:
				// when we tap the logout option, we should prompt the user to confirm.
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	    		dialog.setPositiveButton( R.string.btn_sim, new LogoutClickListener( this ) );
	    		dialog.setNegativeButton( R.string.btn_nao, new ProfileNoOpClickListener( this ) );
	    		dialog.setTitle(R.string.dialog_t_confirmar_logout);
	    	    dialog.setMessage(R.string.dialog_m_confirmar_logout);
	    	    dialog.show();
				break;
			
			case R.id.action_save_edit:
				// we should save the user info when in edit mode.
				user = dbFacade.getUser(userId);
				
				// but if the data is valid
        		if( utils.isValidName( nameEdit ) &&
        			utils.isValidCPF( cpfEdit ) )
        		{
        			// Captured before setEmail so a changed email can be detected after
        			// persisting.
        			oldEmail = user.getEmail();
        			user.setEmail(emailEdit.getText().toString());
    				user.setName(nameEdit.getText().toString());
    				user.setCpf(cpfEdit.getText().toString());
    				
    				dbFacade.persistUser( user, false );
        			// On an email change, leaving edit mode is left to the sync callback;
        			// otherwise it happens right here.
        			if (!oldEmail.equals(emailEdit.getText().toString()))
        			{
        				new SyncUI(getActivity(), new EmailChangeCallback(this) ,null, oldEmail).execute();
        			}
        			else
        			{
        				editing = false;
        				showUser();
    	        		Toast.makeText(getActivity(), R.string.change_user_success, Toast.LENGTH_SHORT).show();
        				// Re-runs onPrepareOptionsMenu so the edit and save items swap back.
        				getActivity().invalidateOptionsMenu(); //dar um refresh
        			}
        		}
        		
				break;
				
			case R.id.action_edit_user:
				// when we tap edit user, we should let the user edit the name.
				editing = true;
				rootView.setFocusableInTouchMode( editing );
		        rootView.setOnKeyListener(keyListener);
		        
		        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		        
				emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				
				emailEdit.setFocusableInTouchMode( editing );
				emailEdit.setOnKeyListener(keyListener);
				
				cpfEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

				// Starts editing from the stored values, not from whatever the fields held.
				showUser();
				getActivity().invalidateOptionsMenu();
				break;
				
			case R.id.open_webcrb:
		        Intent intent = new Intent(Intent.ACTION_VIEW);
		        intent.setData(Uri.parse("http://web-portal.example:8080/portal/"));
		        startActivity(intent);
				break;
				
			case R.id.action_edit_pass:
				// we should show the dialog.
				showPasswordDialog();
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}

		return returnValue;
	}
	
	/**
	 * Set only by a save that passed validation; null until then.
	 */
	String oldEmail = null;
	/**
	 * Created with the fragment, so it already exists when onCreateView and edit mode attach it.
	 */
	View.OnKeyListener keyListener = new ProfileBackKeyListener( this );

	/**
	 * The click listener gets the three password fields and the dialog; nothing in this method
	 * dismisses it.
	 */
	private void showPasswordDialog()
	{
		final Dialog dialog = new Dialog( getActivity() );
		LayoutInflater li = getActivity().getLayoutInflater();
		View body = li.inflate(R.layout.dialog_edit_password, null );
		dialog.setContentView( body );
		// pega os campos
		final EditText oldPasswordEdit = (EditText) body.findViewById( R.id.edt_old_pass_dialog );
		final EditText newPasswordEdit = (EditText) body.findViewById( R.id.edt_pass_dialog );
		final EditText newPasswordConfirmEdit = (EditText) body.findViewById( R.id.edt_pass_dialog_confirm );
		// e botao na mao
		Button okBtn = (Button) body.findViewById( R.id.btn_ok );
		// adiciona nome no dialog
		dialog.setTitle( R.string.redefine_pass );
		
		// associa os events
		okBtn.setOnClickListener( new PasswordChangeClickListener( this, oldPasswordEdit, newPasswordEdit, newPasswordConfirmEdit, dialog ) );
		
		dialog.show();
	}

	/**
	 * Drops the key listener and, through showUser, discards unsaved edits.
	 */
	public void setNotEditable()
	{
		this.editing = false;
		
		rootView.setFocusableInTouchMode( editing );
        rootView.setOnKeyListener(null);
		
		showUser();
		getActivity().invalidateOptionsMenu();
		
	}
	
	@Override
	 public void onDestroyView()
	 {
		// A failing close is ignored so teardown still reaches the super call.
		try
		{
			this.dbFacade.close();
		}
		catch( Exception e )
		{
			// we should be quiet
		}
		super.onDestroyView();
	 }
}
