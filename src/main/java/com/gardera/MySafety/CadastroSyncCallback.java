/*
 * Finishes the registration sync. On success it starts BluetoothService, opens ParentActivity
 * flagged with JUSTLOGGEDIN and closes the registration screen. On failure it shows the server
 * message in a dialog whose OK button finishes the activity through SyncErrorOkListener.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.Intent;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.services.BluetoothService;
import com.gardera.ineltec.utils.Constants;

class CadastroSyncCallback implements CompleteAsyncTaskCallBack {
    final CadastroActivity activity;

    CadastroSyncCallback(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void resultCallback(String result) {
        // The result string is ignored; any successful completion leads here.
        Intent parent = new Intent(this.activity.getApplicationContext(), ParentActivity.class);
        parent.putExtra(Constants.JUSTLOGGEDIN, true);
        // The service start is requested before ParentActivity is launched and before this
        // activity finishes.
        this.activity.startService(new Intent(this.activity, BluetoothService.class));
        this.activity.startActivity(parent);
        this.activity.finish();
    }

    @Override
    public void onErrorCallback(String message, Exception e) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(this.activity);
        dialogo.setTitle(R.string.err_sync);
        dialogo.setMessage(message);
        dialogo.setPositiveButton(R.string.btn_ok, new SyncErrorOkListener(this));
        dialogo.create().show();
    }

    @Override
    public void onDismisDialog(boolean sucesso) {
    }
}
