/*
 * Draws one rectangle whose left edge follows the animation clock, then schedules the next frame,
 * so the drawing repeats frame after frame. The setters change only what the next frame draws.
 */
package com.seltatro.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * An endless progress: one cube sliding from side to side across the view.
 */
public class SlidingProgress extends View {
    /** Time of one crossing. */
    private static final long CROSS_MILLIS = 1500;

    private final Paint paint = new Paint();
    private int cubeWidth;

    public SlidingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCubeWidth(int cubeWidth) {
        this.cubeWidth = cubeWidth;
        invalidate();
    }

    public void setCubeColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Position within a 3000 ms cycle. For example, t = 2250 gives share (3000 - 2250) / 1500
        // = 0.5, so on a 300 px view with a 20 px cube, left = 0.5 × 280 = 140.
        long t = AnimationUtils.currentAnimationTimeMillis() % (2 * CROSS_MILLIS);
        // There and back: the share of the way across, from 0 to 1 and down to 0 again.
        float share = (t < CROSS_MILLIS ? t : 2 * CROSS_MILLIS - t) / (float) CROSS_MILLIS;
        // The max keeps left at 0 when the cube is wider than the view.
        float left = share * Math.max(0, getWidth() - cubeWidth);
        canvas.drawRect(left, 0, left + cubeWidth, getHeight(), paint);
        // Each frame asks for the next one; without this call the cube would freeze after a single
        // draw.
        postInvalidateOnAnimation();
    }
}
