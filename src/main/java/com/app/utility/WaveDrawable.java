/*
 * Draws a repeating ripple driven by one animator. startAnimation runs a value from 0 to 1 every
 * 1.5 s forever and stores it in progress, and each update invalidates the drawable. draw then
 * paints WAVES filled circles at the bounds' centre, each a fixed phase behind the last. A
 * circle's radius grows with its phase while its opacity falls toward zero. The visible opacity
 * combines the colour's own alpha with the value given to setAlpha.
 */
package com.app.utility;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Concentric circles that grow from the centre and fade out, repeating.
 */
public class WaveDrawable extends Drawable {

    /**
     * Number of circles drawn at once; their phase offsets are multiples of 1/WAVES.
     */
    private static final int WAVES = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private final int radius;
    /**
     * Drawable-level alpha from setAlpha, multiplied into the colour's own alpha at draw time.
     */
    private int alpha = 255;
    private float progress;
    /**
     * Linear by default. The animator reads it only in startAnimation, so a new interpolator
     * applies from the next start.
     */
    private Interpolator interpolator = new LinearInterpolator();
    private ValueAnimator animator;

    public WaveDrawable(int color, int radius) {
        this.color = color;
        this.radius = radius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
    }

    public void setWaveInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void startAnimation() {
        // Cancels any earlier animator, so two animators never write progress at once.
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each update stores the new phase and requests a redraw, which is what makes the
                // circles move.
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        for (int i = 0; i < WAVES; i++) {
            // Each wave is a third of a cycle behind the previous one.
            float fraction = (progress + (float) i / WAVES) % 1f;
            // Example: at progress 0.5, wave 1 has fraction (0.5 + 0.333) % 1 = 0.833. With an
            // opaque colour and alpha 255 it gets alpha 255 × 0.167 ≈ 42. Wave 2 wraps to 0.167
            // and is nearly opaque.
            paint.setAlpha((int) (Color.alpha(color) * (alpha / 255f) * (1f - fraction)));
            // The radius grows from 0 at fraction 0 to the full radius as fraction approaches 1;
            // with radius 100, fraction 0.833 draws 83.3.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * fraction, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored for the next draw; the invalidate triggers that redraw.
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the fading circles leave the background visible.
        return PixelFormat.TRANSLUCENT;
    }
}
