/*
 * Makes a seek bar that ranges over 0..100 and reports only where the thumb ends up, not each step
 * along the drag. Each of the three constructors runs init, which sets the range and installs an
 * internal listener. That listener's only working hook is the end of a touch, which passes the
 * current progress to whichever callback was last set. With no callback set, a release does
 * nothing.
 */
package com.app.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide-to-confirm bar (0..100) that reports the progress when the user lets go of the thumb.
 */
public class Slider extends SeekBar {

    public interface SliderProgressCallback {
        void onSliderProgressChanged(int progress);
    }

    private SliderProgressCallback callback;

    public Slider(Context context) {
        super(context);
        init();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The upper limit is set here in code, so a max given in XML attributes is overridden for
        // every constructor path.
        setMax(100);
        // If outside code calls setOnSeekBarChangeListener again, it replaces this listener and
        // the callback stops firing.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release before any callback is set is dropped silently.
                if (callback != null) {
                    callback.onSliderProgressChanged(getProgress());
                }
            }
        });
    }

    public void setSliderProgressCallback(SliderProgressCallback callback) {
        this.callback = callback;
    }
}
