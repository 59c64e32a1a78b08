/*
 * Opens the gate for a list row on long press. It builds a Gate from the adapter's cursor row and
 * hands it, with the fragment's bluetoothService, to Utils.openGate.
 */
package com.gardera.MySafety;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.utils.Utils;
import com.gardera.ineltec.vo.Gate;

class AccessGatesLongClickListener implements AdapterView.OnItemLongClickListener {
    final AccessGatesFragment fragment;

    AccessGatesLongClickListener(AccessGatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int position, long id) {
        new Utils(this.fragment.getActivity()).openGate(this.fragment.getActivity(), this.fragment.bluetoothService, new Gate((Cursor) this.fragment.adapter.getItem(position)));
        // Returning true marks the long press as consumed, so the list does not also treat it as a
        // normal item click.
        return true;
    }
}
