/*
 * Requests a new activation code for the fragment's gate. It posts the gate id as JSON through
 * WebServicesClient, and ActivationCodeCallback handles the reply.
 */
package com.gardera.MySafety;

import android.view.View;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

class ActivationCodeClickListener implements View.OnClickListener {
    final GateDetailsFragment fragment;

    ActivationCodeClickListener(GateDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        WebServicesClient wsClient = new WebServicesClient(this.fragment.getActivity(), true, Constants.CREATE_ACTVATION_CODE, R.string.connecting, true);
        CompleteAsyncTaskCallBack callback = new ActivationCodeCallback(this);
        JSONObject param = new JSONObject();
        try {
            param.put("idGate", this.fragment.gate.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback is attached before execute, so it is in place before the task can complete.
        wsClient.setOnComplete(callback);
        wsClient.execute(param.toString());
    }
}
