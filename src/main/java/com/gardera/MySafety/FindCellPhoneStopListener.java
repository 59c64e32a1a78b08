/*
 * Stop button of the find-phone alarm. It silences the ringtone, restores the stream volume given
 * at construction, cancels the pending auto-stop and closes the activity.
 */
package com.gardera.MySafety;

import android.media.AudioManager;
import android.util.Log;
import android.view.View;

class FindCellPhoneStopListener implements View.OnClickListener {
    final FindCellPhoneActivity activity;
    private final AudioManager audioManager;
    private final int streamType;
    private final int volume;

    FindCellPhoneStopListener(FindCellPhoneActivity activity, AudioManager audioManager, int streamType, int volume) {
        this.activity = activity;
        this.audioManager = audioManager;
        this.streamType = streamType;
        this.volume = volume;
    }

    @Override
    public void onClick(View v) {
        try {
            // ringtone may be null, so stop is called only when it is set.
            if (this.activity.ringtone != null) {
                this.activity.ringtone.stop();
            }
            this.audioManager.setStreamVolume(this.streamType, this.volume, 6);
            // Removing stopRunnable keeps it from running finish again later.
            this.activity.handler.removeCallbacks(this.activity.stopRunnable);
            this.activity.finish();
        } catch (Exception e) {
            Log.e("MySafety_UI", "1-FindCellPhoneActivity" + e);
        }
    }
}
