/*
 * Wires two buttons to click listeners that receive this fragment, and hides the first three
 * options-menu items while it is shown. It also builds the phone-number dialog used to activate or
 * deactivate panic. showActivationDialog only assembles and shows that dialog; its buttons are
 * handled by the show listener it registers.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class PanicMeusProtegidosFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.frag_meus_protegidos, container, false );
		
		( (Button) view.findViewById(R.id.btnActivate) ).setOnClickListener( new SelectAllClickListener( this ) );
		( (Button) view.findViewById(R.id.btnDeActivate) ).setOnClickListener( new DeselectAllClickListener( this ) );
		
		setHasOptionsMenu( true );
		
		return view;
	}
	
	/**
	 * Fires when a menu item is selected.
	 * 
	 * @param item The selected item.
	 * 
	 * @return return true or false.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean returnValue = true;
		// The switch has only a default branch, so every item goes to the superclass and its
		// result is returned.
		switch( item.getItemId() )
		{
			default:
				returnValue = super.onOptionsItemSelected( item );
				break;
		}
		
		return returnValue;
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		// Assumes the host menu has at least three items, since getItem throws on a missing index.
		menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(false);
		menu.getItem(2).setVisible(false);
		super.onPrepareOptionsMenu( menu );
	}
	
	final void showActivationDialog( boolean willActivate )
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder( getActivity() );
		EditText phoneEdit = new EditText( getActivity() );
		phoneEdit.setInputType( InputType.TYPE_CLASS_PHONE );
		dialog.setView( phoneEdit );
		if( willActivate )
		{
			dialog.setTitle( R.string.dialog_t_ativar_panico );
			// The positive button gets no listener here; the dialog, its phone field and the
			// activate flag are all handed to SmsDialogShowListener instead.
			dialog.setPositiveButton( R.string.btn_ativar_panico, null );
			dialog.setMessage( R.string.dialog_m_ativar_panico );
		}
		else
		{
			dialog.setPositiveButton( R.string.btn_desativar_panico, null );
			dialog.setTitle( R.string.dialog_t_desativar_panico );
			dialog.setMessage( R.string.dialog_m_desativar_panico );
		}
		dialog.setNegativeButton( R.string.btn_cancelar, null );
		
		AlertDialog d = dialog.create();
		
		// The show listener is set before show() so that it runs when the dialog first appears.
		d.setOnShowListener( new SmsDialogShowListener( this, d, phoneEdit, willActivate ) );
		
		d.show();
	}
}
