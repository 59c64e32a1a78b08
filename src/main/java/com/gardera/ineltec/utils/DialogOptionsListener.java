/*
 * Handles choices from the dialog held in utils.noLicenseDialog. Item 0 sets the static
 * AccessGatesFragment.adicionarPortao flag and opens AccessibleGatesActivity, and items 1 and 2
 * open web pages through ACTION_VIEW. Every choice then dismisses that dialog.
 */
package com.gardera.ineltec.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.gardera.MySafety.AccessGatesFragment;
import com.gardera.MySafety.AccessibleGatesActivity;

class DialogOptionsListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    final Utils utils;

    DialogOptionsListener(Utils utils, Activity activity) {
        this.utils = utils;
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                // The flag is set before startActivity, so it is already true when the new
                // activity starts.
                AccessGatesFragment.adicionarPortao = true;
                activity.startActivity(new Intent(activity, AccessibleGatesActivity.class));
                break;
            case 1:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/como-comprar/")));
                break;
            case 2:
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/como-utilizar/")));
                break;
        }
        // This runs for every which value, including values outside 0 to 2 that start nothing.
        utils.noLicenseDialog.dismiss();
    }
}
