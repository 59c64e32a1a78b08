/*
 * Dialog button listener that does nothing itself; pressing the button just lets the AlertDialog
 * dismiss as it does by default.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CadastroDismissListener implements DialogInterface.OnClickListener {
    final CadastroActivity activity;

    CadastroDismissListener(CadastroActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
