/*
 * Makes the back key leave profile edit mode instead of leaving the screen.
 */
package com.gardera.MySafety;

import android.view.KeyEvent;
import android.view.View;

class ProfileBackKeyListener implements View.OnKeyListener {
    final MyProfileFragment fragment;

    ProfileBackKeyListener(MyProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the key-down event is handled, and the event is consumed only while editing, so
            // otherwise back works as usual. The email field is refilled from the stored user when
            // oldEmail is set.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (fragment.editing) {
                    if (fragment.oldEmail != null) {
                        fragment.emailEdit.setText(fragment.user.getEmail());
                    }
                    fragment.setNotEditable();
                    result = true;
                }
            }
        }
        return result;
    }
}
