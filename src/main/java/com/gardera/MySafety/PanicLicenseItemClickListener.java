/*
 * Handles taps on the panic license list. An expired license only shows a toast, and a license
 * whose CPF differs from the user's shows an informational dialog. Otherwise an association dialog
 * with an e-mail field is built and the shared onShowListener is attached. The tapped license and
 * that field are kept in panicLicense and emailField. sendLicenseEmail sends that license's id
 * with an e-mail through the shared callback.
 */
package com.gardera.MySafety;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardera.ineltec.conn.CompleteAsyncTaskCallBack;
import com.gardera.ineltec.conn.WebServicesClient;
import com.gardera.ineltec.vo.License;
import com.gardera.ineltec.vo.PanicLicense;
import com.gardera.ineltec.vo.User;

import org.json.JSONException;
import org.json.JSONObject;

class PanicLicenseItemClickListener implements AdapterView.OnItemClickListener {
    final PanicLicenseListActivity activity;
    CompleteAsyncTaskCallBack callback;
    DialogInterface.OnShowListener onShowListener;

    PanicLicenseItemClickListener(PanicLicenseListActivity activity) {
        this.activity = activity;
        // Both collaborators are created once and reused for every tap.
        this.callback = new AssociateLicenseCallback(this);
        this.onShowListener = new AssociationDialogShowListener(this);
    }

    /**
     * Set on every qualifying tap; sendLicenseEmail reads it, so it must run after such a tap.
     */
    PanicLicense panicLicense;
    EditText emailField;

    public void sendLicenseEmail(String email, boolean updateTimeout, String filePath) {
        WebServicesClient task = new WebServicesClient(activity, true, filePath, R.string.connecting, true);
        task.setOnComplete(this.callback);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("idLicense", panicLicense.getIdLicense());
            // The e-mail is trimmed and lowercased, so differences in spacing or case do not reach
            // the server.
            jsonObject.put("email", email.trim().toLowerCase());

            task.execute(jsonObject.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView l, View v, int position, long id) {
        License license = new License((Cursor) activity.adapter.getItem(position));
        // Expiry is compared with the current time in epoch milliseconds, so an expire date of
        // 1000 counts as long past.
        if(license.getExpireDate() < System.currentTimeMillis()) {
            Toast.makeText(activity, R.string.expired_license, Toast.LENGTH_LONG).show();
        }else{
            User user = activity.dbFacade.getUser(activity.utils.getUserId());

            // Matching CPFs mean the license belongs to this user; any other license gets the
            // delegated-license message.
            if(user.getCpf().equals(license.getCpf())) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                panicLicense = activity.dbFacade.getPanicLicenseFromLicenseId(license.getId());

                // A license with no stored PanicLicense gets a fresh one built from the license
                // id.
                if (panicLicense == null)
                    panicLicense = new PanicLicense(license.getId().longValue());

                builder.setTitle(R.string.dialog_t_associate_panic_license);

                View newEmailView = activity.getLayoutInflater().inflate(R.layout.dialog_new_panic_list, null);

                emailField = (EditText) newEmailView.findViewById(R.id.panicEmail);
                try {
                    if (panicLicense.getEmail() != null)  {
                        String email = panicLicense.getEmail().toString().toLowerCase().trim();
                        emailField.setText(email);
                    }
                } catch (Exception e) {
                    Log.e("MySafety_DB", "Panic_License has null email", e);
                }

                builder.setView(newEmailView);
                ((TextView) newEmailView.findViewById(R.id.panicNumbr)).setText(R.string.label_email);

                // The buttons get null listeners, so without other handlers they just close the
                // dialog.
                builder.setPositiveButton(R.string.btn_ok, null);
                // Remove is offered only when a non-empty e-mail is already stored.
                if (panicLicense.getEmail() != null && panicLicense.getEmail().toString().length() > 0)
                    builder.setNeutralButton(R.string.btn_remover, null);
                builder.setNegativeButton(R.string.btn_cancelar, null);

                activity.dialog = builder.create();
                activity.dialog.setOnShowListener(this.onShowListener);
                activity.dialog.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle(R.string.dialog_t_delegated_license);
                builder.setMessage(R.string.dialog_m_delegated_license);
                builder.setPositiveButton(R.string.btn_ok, null);

                builder.create().show();
            }
        }
    }
}
