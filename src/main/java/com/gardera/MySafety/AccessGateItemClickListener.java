package com.gardera.MySafety;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.gardera.ineltec.vo.Gate;

/**
 * Abre a tela do portao quando ele e gerenciado pelo usuario atual;
 * caso contrario repassa o item selecionado ao fragment
 */
class AccessGateItemClickListener implements AdapterView.OnItemClickListener {

    final AccessGatesFragment fragment;

    AccessGateItemClickListener(AccessGatesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Cursor cursor = (Cursor) fragment.adapter.getItem(position);
        Gate gate = new Gate(cursor);

        if (fragment.utils.isManagedGateByCurrentUser(gate, fragment.licenses)) {
            // Redireciona para a tela do portao
            Intent intent = new Intent(fragment.getActivity(), GateViewActivity.class);
            // The gate is set as current before startActivity, so it is in place before the new
            // activity starts.
            intent.putExtra("gate", gate);
            GateViewActivity.setCurrentGate(gate);

            fragment.getActivity().startActivity(intent);

        } else {
            // The cursor is still positioned on the clicked row.
            fragment.handleUnmanagedGate(cursor);
        }
    }
}
