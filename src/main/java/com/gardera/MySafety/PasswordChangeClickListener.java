/*
 * Checks and applies a password change from the profile dialog. The text in nameField is read as
 * the current password, and its MD5_Hash must equal the stored value. The new password must match
 * its confirmation and be at least three characters long. The new hash is saved locally first;
 * SyncUI then pushes it with a PasswordChangeCallback that can roll it back.
 */
package com.gardera.MySafety;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.User;

class PasswordChangeClickListener implements View.OnClickListener {
    final MyProfileFragment fragment;
    private final EditText nameField;
    private final EditText passwordField;
    private final EditText confirmField;
    private final Dialog dialog;

    PasswordChangeClickListener(MyProfileFragment fragment, EditText nameField, EditText passwordField, EditText confirmField, Dialog dialog) {
        this.fragment = fragment;
        this.nameField = nameField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        final User u = fragment.dbFacade.getUser(fragment.utils.getUserId());
        final String oldPassword = nameField.getText().toString();
        final String newPassword = passwordField.getText().toString();
        final String newPassword2 = confirmField.getText().toString();

        // For example "ab" fails on length even when both fields agree, and "abc" with "abd" fails
        // because they differ.
        if (!newPassword.equals(newPassword2) || newPassword.length() < 3) {
            Toast.makeText(fragment.getActivity(), R.string.passwords_different_or_null, Toast.LENGTH_SHORT).show();
        } else {
            if (Utils.MD5_Hash(oldPassword).equals(u.getPassword().toString())) {
                // The old hash is kept so the callback can restore it if the server reports an
                // error.
                final String originalPass = u.getPassword();
                u.setPassword(Utils.MD5_Hash(newPassword));
                fragment.dbFacade.persistUser(u, false);
                SyncUI task = new SyncUI(fragment.getActivity(), new PasswordChangeCallback(this, u, originalPass), originalPass, null);
                task.execute();
                fragment.showUser();
                // The dialog closes before the server answers; any failure appears later in the
                // callback's dialog.
                dialog.dismiss();
            } else {
                Toast.makeText(fragment.getActivity(), R.string.current_password_incorrect, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
