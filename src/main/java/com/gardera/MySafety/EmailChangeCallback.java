/*
 * Handles the server reply to an e-mail change on the profile screen. A reply with no non-null
 * "error" entry ends edit mode, redraws the user and the options menu, and shows a toast. Any
 * other reply, or one that is not JSON, goes to onErrorCallback. That method puts oldEmail back
 * into the stored user and the text field and shows an error dialog.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.widget.Toast;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;

import org.json.JSONException;
import org.json.JSONObject;

class EmailChangeCallback implements CompleteAsyncTaskCallBack {
    final MyProfileFragment fragment;

    EmailChangeCallback(MyProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void resultCallback(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // isNull is true for a missing key as well as for a JSON null, so either one counts as
            // success.
            if (json.isNull("error")) {
                fragment.editing = false;
                fragment.showUser();
                Toast.makeText(fragment.getActivity(), R.string.change_user_success, Toast.LENGTH_SHORT).show();
                fragment.getActivity().invalidateOptionsMenu();
            } else {
                onErrorCallback(result, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onErrorCallback(result, e);
        }
    }

    @Override
    public void onDismisDialog(boolean messageDismissed) {
        // When the message dialog was dismissed, the local user is rolled back to oldEmail without
        // showing anything.
        if (messageDismissed) {
            fragment.user.setEmail(fragment.oldEmail);
            fragment.dbFacade.persistUser(fragment.user, false);
        }
    }

    @Override
    public void onErrorCallback(String error, Exception e) {
        fragment.user.setEmail(fragment.oldEmail);
        fragment.dbFacade.persistUser(fragment.user, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        fragment.emailEdit.setText(fragment.oldEmail);
        builder.setTitle(R.string.dialog_t_erro_ao_alterar_email);
        builder.setMessage(R.string.dialog_m_erro_ao_alterar_email);
        builder.setPositiveButton(R.string.btn_fechar, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
