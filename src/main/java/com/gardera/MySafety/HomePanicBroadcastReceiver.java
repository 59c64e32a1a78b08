/*
 * Reacts to panic broadcasts for the home fragment by matching the intent action. The
 * without-actions action shows a dialog, and the without-licenses action replaces any visible
 * toast with a long one. Start triggers output 9 and starts the panic animation, but only when a
 * panic license exists and the animation is idle. Stop resets the animation, triggering output 5
 * first if the key's link-loss flag is set. Unknown actions are only logged.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.gardera.ineltec.utils.Constants;
import com.gardera.ineltec.utils.Utils;

class HomePanicBroadcastReceiver extends BroadcastReceiver {

    final HomeFragment fragment;

    HomePanicBroadcastReceiver(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Constants.ACTION_PANIC_START_WITHOUT_ACTIONS.getAction())) {
            fragment.showNoPanicActionsDialog();

        } else if (intent.getAction().equals(Constants.ACTION_PANIC_START_WITHOUT_LICENSES)) {

            // Cancelling the previous toast first keeps repeated broadcasts from queuing several
            // messages.
            if (fragment.toast != null)
                fragment.toast.cancel();
            fragment.toast = Toast.makeText(fragment.getActivity(), R.string.toast_no_panic_license, Toast.LENGTH_LONG);
            fragment.toast.show();

        } else if (intent.getAction().equals(Constants.ACTION_PANIC_START.getAction())) {

            // The running check keeps a repeated start broadcast from restarting the animation or
            // triggering the output a second time.
            if (new Utils(context).hasPanicLicense()
                    && !fragment.panicAnimation.isRunning()) {

                // The output is triggered only when GalnoRa.all is set.
                if (GalnoRa.all != null) GalnoRa.all.acionaOutputCRB(9);

                fragment.panicAnimation.start();
            }

        } else if (intent.getAction().equals(Constants.ACTION_PANIC_STOP.getAction())) {

            if (fragment.panicAnimation.isRunning()) {

                if (GalnoRa.all != null && GalnoRa.myKey != null && GalnoRa.myKey.linkLossCRB)
                    GalnoRa.all.acionaOutputCRB(5);


                fragment.panicAnimation.stop();
                // stop() leaves whatever frame was current, so frame 0 is selected to return to
                // the first image.
                fragment.panicAnimation.selectDrawable(0);
            }
        } else {
            if (Log.isLoggable("MySafety_UI", Log.INFO))
                Log.i("MySafety_UI", "Action desconhecida  " + intent.getAction());
        }
    }
}
