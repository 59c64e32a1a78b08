/*
 * Picks the next registration step from the status reply posted by VerifyStatusTask. An unreadable
 * or out-of-range status shows an error dialog whose OK retries. 0 or 1 calls
 * confirmRegistration(true), and 2 asks the user to confirm by email or give a new one. 4 clears
 * "cadastrando" and sends the user to login. 3 fills the user from the form and posts it to
 * CREATE_USER through WebServicesClient, with the activity receiving the result.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyStatusHandler extends Handler {
    final VerifyStatusTask task;

    VerifyStatusHandler(VerifyStatusTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        String resposta = msg.getData().getString("result");
        // -1 means no status could be read.
        int statusId = -1;
        if (resposta == null) {
            resposta = "Null";
        }
        // The reply is "Ok" followed by the server body; the status digit is read at index 3
        if (resposta.indexOf("Ok") != -1 && resposta.length() >= 4) {
            try {
                // Worked case: "Ok12" gives substring(3, 4) = "2", so statusId is 2. A non-digit
                // there throws, is ignored and keeps -1. "sem resposta", "Erro http" and the
                // "Null" substitute contain no "Ok" and always reach the error dialog.
                statusId = Integer.parseInt(resposta.substring(3, 4));
            } catch (Exception e) {
            }
        }
        // Past this check, statusId is a single digit from 0 to 4.
        if (statusId == -1 || statusId > 4) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this.task.activity);
            dialogo.setTitle(R.string.form_validation_title);
            dialogo.setMessage("Erro ao tentar verificar Cadastro:\n" + resposta);
            dialogo.setPositiveButton(R.string.btn_ok, new VerifyErrorRetryListener(this));
            dialogo.create().show();
            return;
        }
        this.task.activity.hideSoftKeyboard();
        if (statusId <= 1) {
            this.task.activity.confirmRegistration(true);
        } else if (statusId == 2) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this.task.activity);
            dialogo.setTitle(R.string.form_validation_title);
            dialogo.setMessage("Acesse seu email e click no link de confirmação");
            dialogo.setPositiveButton(R.string.btn_ok, new VerifyConfirmEmailListener(this));
            dialogo.setNegativeButton(R.string.btn_novoemail, new VerifyNewEmailListener(this));
            dialogo.create().show();
        } else if (statusId == 4) {
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this.task.activity);
            dialogo.setTitle(R.string.form_validation_title);
            dialogo.setMessage("Cadastro existente\nFaça Login");
            this.task.activity.prefsEditor.putBoolean("cadastrando", false);
            this.task.activity.prefsEditor.apply();
            dialogo.setPositiveButton(R.string.btn_ok, new VerifyExistingUserListener(this));
            dialogo.create().show();
        } else {
            this.task.activity.user.setName(this.task.activity.nameField.getText().toString().trim());
            this.task.activity.user.setCpf(this.task.activity.cpfField.getText().toString());
            this.task.activity.user.setPassword(Utils.MD5_Hash(this.task.activity.passwordField.getText().toString()));
            // The state is set before the request, so the activity's callback sees 1 when this
            // reply arrives.
            this.task.activity.callbackState = 1;
            JSONObject param = this.task.activity.user.toJson();
            try {
                WebServicesClient wsClient = new WebServicesClient(this.task.activity, true, Constants.CREATE_USER, true);
                wsClient.setEmail(this.task.activity.user.getEmail());
                wsClient.setPassword(this.task.activity.user.getPassword());
                wsClient.setOnComplete(this.task.activity);
                // The user JSON is extended with the raw password field text plus device details
                // from Utils and Build.
                param.put("senha", this.task.activity.passwordField.getText().toString());
                param.put("imei", Utils.imeiGetter(this.task.activity.getApplicationContext()));
                param.put("bleInfo", Utils.btGetter());
                param.put("os", Build.VERSION.RELEASE);
                param.put("phoneModel", Utils.getDeviceName());
                // The flag is cleared before the request runs, so it is false whatever the
                // request's outcome.
                this.task.activity.prefsEditor.putBoolean("cadastrando", false);
                this.task.activity.prefsEditor.apply();
                wsClient.execute(param.toString());
            } catch (JSONException e2) {
                // A JSON failure is reported through the activity's own error callback with an
                // empty message.
                this.task.activity.onErrorCallback("", e2);
            }
        }
    }
}
