/*
 * OK button of the sync-error dialog; it finishes the registration activity reached through the
 * callback.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class SyncErrorOkListener implements DialogInterface.OnClickListener {
    final CadastroSyncCallback callback;

    SyncErrorOkListener(CadastroSyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.callback.activity.finish();
    }
}
