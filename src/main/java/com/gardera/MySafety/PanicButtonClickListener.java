/*
 * Handles the panic button on the home screen. Without a panic license from Utils it shows the
 * no-license dialog. Otherwise it requires a stored, unexpired PANIC license whose panic email
 * matches the current user's email, and at least one email or SMS panic trigger. When both hold,
 * it opens a slide-to-confirm dialog whose slider and optional test button switch panic on or off
 * through listeners that hold this object.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;

import com.gardera.ineltec.db.DBFacade;
import com.gardera.ineltec.utils.Slider;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.LicenseType;
import com.gardera.ineltec.vo.PanicLicense;
import com.gardera.ineltec.vo.PanicTriggerType;

import java.util.List;

class PanicButtonClickListener implements View.OnClickListener {

    final HomeFragment fragment;
    Slider seekBar;
    /**
     * Dialog created on the last click; PanicSliderProgressListener dismisses it through this
     * field, so it is assigned before the slider can be moved.
     */
    AlertDialog dialog;

    PanicButtonClickListener(HomeFragment fragment) {
        this.fragment = fragment;
        this.dialog = null;
    }

    @Override
    public void onClick(View view) {

        if (!fragment.utils.hasPanicLicense()) {
            fragment.showNoLicenseDialog();

        } else {
            DBFacade facade = null;
            // Set only when some license passes every check below; read after the loop.
            boolean hasPanicLicense = false;
            try {
                facade = new DBFacade(fragment.getActivity());
                List<?> triggersEmail = facade.listPanicTriggers(PanicTriggerType.EMAIL);
                List<?> triggersSMS = facade.listPanicTriggers(PanicTriggerType.SMS);

                // Selects non-deleted PANIC licenses ordered by _id; the type is checked again for
                // each row.
                Cursor c = facade.getReadableDatabase().query("License",
                        null, "_deleted=0 AND licenseType=?",
                        new String[]{LicenseType.PANIC.name()}, null, null,
                        "_id");

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        License license = new License(c);
                        if (license.getType().equals(LicenseType.PANIC)) {
                            PanicLicense panicLicense = facade.getPanicLicenseFromLicenseId(license.getId());
                            // A license qualifies when its panic record exists with a non-empty
                            // email, its expire date in milliseconds is later than now, and that
                            // email equals the current user's email ignoring case.
                            if (panicLicense != null && panicLicense.getEmail() != null &&
                                    !panicLicense.getEmail().isEmpty() &&
                                    license.getExpireDate() > System.currentTimeMillis() &&
                                    facade.getUser(fragment.utils.getUserId()).getEmail()
                                            .equalsIgnoreCase(panicLicense.getEmail())) {
                                hasPanicLicense = true;
                                // Empty or null email and SMS trigger lists mean panic has nothing
                                // to send, so the no-actions dialog replaces the confirm dialog.
                                // The return still runs the finally block that closes the facade.
                                if((triggersEmail == null || triggersEmail.size() == 0) &&
                                        (triggersSMS == null || triggersSMS.size() == 0)){
                                    fragment.showNoPanicActionsDialog();
                                    return;
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (facade != null)
                    facade.close();
            }

            if(!hasPanicLicense){
                fragment.showNoLicenseDialog();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

            View slideTitle = fragment.getActivity().getLayoutInflater().inflate(R.layout.item_slide_to_panic, null);
            builder.setView(slideTitle);
            builder.setNegativeButton(R.string.btn_cancelar, null);
            // The test button is offered only while panic is off; when panic is on, the dialog can
            // only deactivate it.
            if (!fragment.utils.isOnPanic()) {
                builder.setNeutralButton(R.string.btn_testepanico, new PanicToggleDialogClickListener(this));
            }

            seekBar = (Slider) slideTitle.findViewById(R.id.seekBar);
            seekBar.setOnSeekBarChangeListener(new PanicSliderProgressListener(this));

            if (fragment.utils.isOnPanic()) {
                builder.setTitle(R.string.dialog_t_panic_deactivate);
            } else {
                builder.setTitle(R.string.dialog_t_panic_activate);
            }

            dialog = builder.create();
            dialog.show();
        }
    }
}
