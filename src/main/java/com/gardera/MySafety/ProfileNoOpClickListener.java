/*
 * Dialog button handler with an empty body, so the button only closes the dialog.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class ProfileNoOpClickListener implements DialogInterface.OnClickListener {
    final MyProfileFragment fragment;

    ProfileNoOpClickListener(MyProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
