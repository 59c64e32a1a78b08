/*
 * When a holiday dialog closes, re-runs the fragment's holiday query and gives the new cursor to
 * its list adapter, so the list shows the latest rows.
 */
package com.gardera.MySafety;

import android.content.DialogInterface;

class HolidayDismissListener implements DialogInterface.OnDismissListener {

    final HolidayFragment fragment;

    HolidayDismissListener(HolidayFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        fragment.adapter.changeCursor(fragment.queryHolidays());
        fragment.adapter.notifyDataSetChanged();

    }

}
