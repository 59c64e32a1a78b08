/*
 * Opens GateDeviceViewActivity for a tapped row in the authorized CRBs list, passing that row's
 * user, device and gate ids as extras.
 */
package com.gardera.MySafety;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.GateDevice;

class CrbItemClickListener implements AdapterView.OnItemClickListener {
final AuthorizedCRBsFragment fragment;
	CrbItemClickListener(AuthorizedCRBsFragment fragment){this.fragment=fragment;}
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        // The cast needs a cursor-backed adapter, which returns the cursor already moved to this
        // row for GateDevice to read.
        Cursor c = (Cursor) a.getItemAtPosition(position);
        GateDevice gd = new GateDevice(c);
        Intent i = new Intent(fragment.getActivity(), GateDeviceViewActivity.class);
        // These three ids are the only data the started activity receives about the row.
        i.putExtra("id_user",gd.getIdDeviceUser());
        i.putExtra("id_device",gd.getIdDevice());
        i.putExtra("id_gate",gd.getIdGate());
        
        fragment.getActivity().startActivity(i);
    }
}
