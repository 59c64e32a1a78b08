/*
 * Moves a Slider's progress in step with a running integer ValueAnimator.
 */
package com.gardera.ineltec.utils;

import android.animation.ValueAnimator;

class SliderAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final Slider slider;

    SliderAnimationListener(Slider slider) {
        this.slider = slider;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator was built with ofInt, so its value is a boxed Integer that the cast
        // unboxes.
        int progress = (int) animation.getAnimatedValue();
        slider.setProgress(progress);
    }
}
