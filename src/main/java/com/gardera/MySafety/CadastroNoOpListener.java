/*
 * Dialog button listener with an empty body; the dialog simply closes and nothing else changes.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CadastroNoOpListener implements DialogInterface.OnClickListener {
    final CadastroActivity activity;

    CadastroNoOpListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
