/*
 * OK button of the create-user failure dialog; it finishes the registration activity reached
 * through the handler's task.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class CreateUserErrorListener implements DialogInterface.OnClickListener {
    final CreateUserHandler handler;

    CreateUserErrorListener(CreateUserHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.handler.task.activity.finish();
    }
}
