/*
 * On a tap on an activator in the list, opens a Yes/No dialog before removal; only Yes removes
 * anything.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

class PanicActivatorItemClickListener implements AdapterView.OnItemClickListener {
    final PanicActivatersFragment fragment;

    PanicActivatorItemClickListener(PanicActivatersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        builder.setTitle(R.string.dialog_t_remover_ativador);

        builder.setMessage(R.string.dialog_m_remover_ativador);
        // The tapped position is captured now and read later by the remove listener, so it must
        // still match the adapter's rows when Yes is pressed.
        builder.setPositiveButton(R.string.btn_sim, new PanicActivatorRemoveClickListener(this, position));
        builder.setNegativeButton(R.string.btn_nao, new PanicActivatorCancelClickListener(this));

        AlertDialog alert = builder.create();
        alert.show();
    }
}
