/*
 * Lets the user pick an access profile in a dialog. The cursor from queryAccessProfiles feeds a
 * TimeProfileAdapter in the dialog's list, and AccessProfileSelectListener handles a choice.
 * ProfileDialogCancelListener closes the cursor when the dialog is cancelled or its cancel button
 * is pressed.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.gardera.ineltec.adapter.TimeProfileAdapter;

class GateDeviceProfileClickListener implements View.OnClickListener {
    final GateDeviceViewActivity activity;

    GateDeviceProfileClickListener(GateDeviceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // A new cursor is queried on every click.
        Cursor data = this.activity.queryAccessProfiles();
        TimeProfileAdapter adapter = new TimeProfileAdapter(this.activity, data, true);
        View dialogView = this.activity.getLayoutInflater().inflate(R.layout.item_frag_timeshift, null);
        AlertDialog.Builder dialogoEscolhaAcesso = new AlertDialog.Builder(this.activity);
        dialogoEscolhaAcesso.setView(dialogView);
        dialogoEscolhaAcesso.setTitle(R.string.select_profile);
        dialogoEscolhaAcesso.setCancelable(true);
        ProfileDialogCancelListener closeCursor = new ProfileDialogCancelListener(this, adapter);
        dialogoEscolhaAcesso.setNegativeButton(R.string.cancel, closeCursor);
        dialogoEscolhaAcesso.setOnCancelListener(closeCursor);
        AlertDialog accessDialog = dialogoEscolhaAcesso.create();
        // The list is set up after show. This works because dialogView was inflated here and its
        // views are looked up on it directly.
        accessDialog.show();
        ListView listView = (ListView) dialogView.findViewById(R.id.listProfilesOrTime);
        // With no profiles, the emptyElement view is shown instead of the list.
        listView.setEmptyView(dialogView.findViewById(R.id.emptyElement));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AccessProfileSelectListener(this, adapter, accessDialog));
    }
}
