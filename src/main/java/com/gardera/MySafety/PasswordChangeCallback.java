/*
 * Receives the server result of a password change that PasswordChangeClickListener has already
 * stored locally as a hash. A reply with no error does nothing. An "error" entry, unparseable JSON
 * or a dismissed message puts originalPass back into the user and saves it; the error paths also
 * show a dialog.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.vo.User;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordChangeCallback implements CompleteAsyncTaskCallBack {
    final PasswordChangeClickListener parent;
    private final User u;
    private final String originalPass;

    PasswordChangeCallback(PasswordChangeClickListener parent, User u, String originalPass) {
        this.parent = parent;
        this.u = u;
        this.originalPass = originalPass;
    }

    @Override
    public void resultCallback(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // isNull treats a missing key like a JSON null, so only a real error value triggers
            // the rollback.
            if (!json.isNull("error")) {
                onErrorCallback(result, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            onErrorCallback(result, e);
        }
    }

    @Override
    public void onErrorCallback(String error, Exception e) {
        u.setPassword(this.originalPass);
        parent.fragment.dbFacade.persistUser(u, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(parent.fragment.getActivity());
        builder.setTitle(R.string.dialog_t_erro_ao_alterar_senha);
        builder.setMessage(R.string.dialog_m_erro_ao_alterar_senha);
        builder.setPositiveButton(R.string.btn_fechar, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDismisDialog(boolean messageDismissed) {
        // This rollback shows no dialog.
        if (messageDismissed) {
            u.setPassword(this.originalPass);
            parent.fragment.dbFacade.persistUser(u, false);
        }
    }
}
