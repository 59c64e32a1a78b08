/*
 * Validates and submits the CRB name dialog. An empty or all-space name only shows a toast and
 * leaves the dialog open; otherwise a ChangeCrbNameTask is started on the fragment.
 */
package com.gardera.MySafety;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class CrbSaveClickListener implements View.OnClickListener {
    final CrbDialogShowListener showListener;
    private final EditText nameField;
    private final EditText bleInfoField;

    CrbSaveClickListener(CrbDialogShowListener showListener, EditText nameField, EditText bleInfoField) {
        this.showListener = showListener;
        this.nameField = nameField;
        this.bleInfoField = bleInfoField;
    }

    @Override
    public void onClick(View view) {
        // Because of the trim, a name of only spaces counts as empty.
        if (nameField.getText().toString().trim().isEmpty()) {
            Toast.makeText(showListener.fragment.getActivity(), R.string.empty_field, Toast.LENGTH_SHORT).show();
        } else {
            String name = nameField.getText().toString().trim();
            // This second field's text is passed untrimmed, unlike the name.
            String bleInfo = bleInfoField.getText().toString();
            showListener.fragment.new ChangeCrbNameTask().execute(name, bleInfo);
        }
    }
}
