/*
 * Receives CreateUserTask's outcome on the handler's thread and reacts in the UI.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

class CreateUserHandler extends Handler {
    final CreateUserTask task;

    CreateUserHandler(CreateUserTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        // The values come from CreateUserTask: "Ok", "sem resposta" or "Erro http". A null result
        // does nothing.
        String resposta = msg.getData().getString("result");
        if (resposta != null) {
            // The match is case-insensitive, so "OK" or "ok" also counts as success and closes the
            // form.
            if (resposta.equalsIgnoreCase("Ok")) {
                this.task.activity.hideSoftKeyboard();
                this.task.activity.finish();
                return;
            }
            AlertDialog.Builder dialogo = new AlertDialog.Builder(this.task.activity);
            dialogo.setTitle(R.string.form_validation_title);
            // Any other reply is appended after the cadastro_nao_enviado text, and OK then
            // finishes the activity.
            dialogo.setMessage(this.task.activity.getString(R.string.cadastro_nao_enviado) + ":\n" + resposta);
            dialogo.setPositiveButton(R.string.btn_ok, new CreateUserErrorListener(this));
            dialogo.create().show();
        }
    }
}
