/*
 * Opens an action dialog for the gate holiday tapped in the fragment's list. The tapped row's
 * cursor becomes a GateHoliday, and HolidayUtils, built with the activity, supplies the base
 * dialog. This class then adds an Edit button that opens the config dialog, a Back button that
 * only closes, and the fragment's dismiss listener, which reloads the list.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.GateHoliday;

class GateHolidayItemClickListener implements AdapterView.OnItemClickListener {

    final GateHolidayFragment fragment;

    GateHolidayItemClickListener(GateHolidayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        GateHoliday holiday = new GateHoliday((Cursor) fragment.adapter.getItem(position));

        HolidayUtils utils = new HolidayUtils(fragment.getActivity(), holiday);
        AlertDialog.Builder builder = utils.selectAction();
        builder.setNeutralButton(R.string.btn_editar, new GateHolidayEditClickListener(this, utils));
        builder.setNegativeButton(R.string.btn_voltar, null);
        builder.setOnDismissListener(fragment.dismissListener);

        builder.create().show();
    }
}
