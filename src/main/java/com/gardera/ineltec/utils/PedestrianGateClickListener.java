package com.gardera.ineltec.utils;

import android.app.Activity;
import android.view.View;

import com.gardera.MySafety.AcionarPortao;
import com.gardera.ineltec.vo.Gate;
import com.gardera.ineltec.vo.GateType;

class PedestrianGateClickListener implements View.OnClickListener {
    private final Gate gate;
    final Utils utils;
    private final Activity activity;

    PedestrianGateClickListener(Utils utils, Activity activity, Gate gate) {
        this.utils = utils;
        this.activity = activity;
        this.gate = gate;
    }

    @Override
    public void onClick(View v) {
        // Triggers the gate as GateType.Pedestrian. The task runs asynchronously, so the dialog is
        // dismissed straight away rather than after the gate responds.
        new AcionarPortao(activity, GateType.Pedestrian).execute(new Gate[]{gate});
        utils.gateDialog.dismiss();
    }
}
