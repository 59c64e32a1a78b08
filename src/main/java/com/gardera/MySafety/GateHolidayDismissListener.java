/*
 * When a gate holiday dialog closes, re-runs the fragment's holiday query and swaps the new cursor
 * into its list adapter so changes made in the dialog appear.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class GateHolidayDismissListener implements DialogInterface.OnDismissListener {

    final GateHolidayFragment fragment;

    GateHolidayDismissListener(GateHolidayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        fragment.adapter.changeCursor(fragment.queryHolidays());
        fragment.adapter.notifyDataSetChanged();
    }

}
