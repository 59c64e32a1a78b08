/*
 * Shows an action dialog for the holiday tapped in the fragment's list. The tapped row's cursor
 * becomes a Holiday, and HolidayUtils, built here with the fragment itself, supplies the base
 * dialog. This class then adds Edit, which opens the config dialog, Back, which only closes it,
 * and the fragment's dismiss listener, which reloads the list.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.Holiday;

class HolidayItemClickListener implements AdapterView.OnItemClickListener {

    final HolidayFragment fragment;

    HolidayItemClickListener(HolidayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

        Holiday holiday = new Holiday((Cursor) fragment.adapter.getItem(position));

        HolidayUtils utils = new HolidayUtils(fragment, holiday);
        AlertDialog.Builder builder = utils.selectAction();
        builder.setNeutralButton(R.string.btn_editar, new HolidayEditClickListener(this, utils));
        builder.setNegativeButton(R.string.btn_voltar, null);
        builder.setOnDismissListener(fragment.dismissListener);

        builder.create().show();

    }
}
