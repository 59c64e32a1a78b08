package com.gardera.ineltec.utils;

import android.app.Activity;
import android.view.View;

import com.gardera.MySafety.AcionarPortao;
import com.gardera.ineltec.vo.Gate;

class OpenGateClickListener implements View.OnClickListener {
    private final Gate gate;
    final Utils utils;
    private final Activity activity;

    OpenGateClickListener(Utils utils, Activity activity, Gate gate) {
        this.utils = utils;
        this.activity = activity;
        this.gate = gate;
    }

    @Override
    public void onClick(View v) {
        // A null gate type is passed, unlike the car and pedestrian listeners. execute returns at
        // once, so the dialog closes before the result is known.
        new AcionarPortao(activity, null).execute(new Gate[]{gate});
        utils.gateDialog.dismiss();
    }
}
