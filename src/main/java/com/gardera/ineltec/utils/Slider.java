/*
 * SeekBar that can only be grabbed by its thumb and springs back to progress 2 when released.
 * setThumb keeps a reference to the drawable so that onTouchEvent can test the press point against
 * its bounds.
 */
package com.gardera.ineltec.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class Slider extends SeekBar {

    private Drawable thumb;

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Slider(Context context) {
        super(context);
    }

    @Override
    public void setThumb(Drawable d) {
        super.setThumb(d);
        thumb = d;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A press outside the thumb returns false, so the rest of that gesture is not
            // delivered to this view.
            if (event.getX() >= thumb.getBounds().left && event.getX() <= thumb.getBounds().right
                    && event.getY() <= thumb.getBounds().bottom && event.getY() >= thumb.getBounds().top) {
                super.onTouchEvent(event);
                handled = true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP)
        {
            super.onTouchEvent(event);
            // Animates from the release position down to 2 over 600 ms; if released at 80,
            // progress steps back through the values from 80 to 2.
            final ValueAnimator animator = ValueAnimator.ofInt(this.getProgress(), 2);
            animator.setDuration(600);
            animator.addUpdateListener(new SliderAnimationListener(this));
            animator.start();
            handled = true;
        }
        else {
            super.onTouchEvent(event);
            handled = true;
        }

        return handled;
    }
}
