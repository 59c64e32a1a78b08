/*
 * Ends the find-phone alarm when its timer fires. It stops the ringtone if it is still playing,
 * then finishes the activity.
 */
package com.gardera.MySafety;

import android.util.Log;

class StopAlarmRunnable implements Runnable {
    final FindCellPhoneActivity activity;

    StopAlarmRunnable(FindCellPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            if (this.activity.ringtone != null && this.activity.ringtone.isPlaying()) {
                this.activity.ringtone.stop();
            }
        } catch (Exception e) {
            Log.e("MySafety_UI", "4-FindCellPhoneActivity" + e);
        }
        // finish sits outside the try, so the activity closes even if stopping the ringtone
        // throws.
        this.activity.finish();
    }
}
