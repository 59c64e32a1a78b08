/*
 * Handles the server reply to an activation-code request. The JSON reply's expireDate and
 * activationCode are stored on the fragment's gate, the gate is persisted and then shown. A failed
 * request shows a fixed error dialog instead.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;

import org.json.JSONException;
import org.json.JSONObject;

class ActivationCodeCallback implements CompleteAsyncTaskCallBack {
    final ActivationCodeClickListener listener;

    ActivationCodeCallback(ActivationCodeClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void resultCallback(String result) {
        try {
            JSONObject json = new JSONObject(result);
            this.listener.fragment.gate.setActivationCodeExpireDate(json.getLong("expireDate"));
            // If activationCode is missing or malformed, expireDate has already been set. The
            // catch then leaves the gate with the new expiry but the old code, unsaved and not
            // shown.
            this.listener.fragment.gate.setCurrentActivationCode(json.getInt("activationCode"));
            this.listener.fragment.dbFacade.persistGate(this.listener.fragment.gate, false);
            this.listener.fragment.showActivationCode();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorCallback(String message, Exception e) {
        // The message and exception passed in are not shown; the user always sees the same text.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.listener.fragment.getActivity());
        dialog.setTitle(R.string.dialog_t_error);
        dialog.setMessage(R.string.fail_on_receive_ativation_code_from_server);
        dialog.setNeutralButton(R.string.btn_ok, null);
        dialog.create().show();
    }

    @Override
    public void onDismisDialog(boolean isDismiss) {
    }
}
