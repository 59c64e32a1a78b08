/*
 * Fires the panic toggle once the confirm dialog's slider passes 95. It flips the fragment's panic
 * state with the test flag false and dismisses the dialog held by the PanicButtonClickListener.
 */
package com.gardera.MySafety;

import android.widget.SeekBar;

class PanicSliderProgressListener implements SeekBar.OnSeekBarChangeListener {

    final PanicButtonClickListener panicButtonListener;

    PanicSliderProgressListener(PanicButtonClickListener panicButtonListener) {
        this.panicButtonListener = panicButtonListener;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Progress of 96 or more counts as a completed slide; exactly 95 does nothing.
        if (progress > 95) {
            panicButtonListener.fragment.applyPanicState(!panicButtonListener.fragment.utils.isOnPanic(), false);
            panicButtonListener.dialog.dismiss();
        }

    }

}
