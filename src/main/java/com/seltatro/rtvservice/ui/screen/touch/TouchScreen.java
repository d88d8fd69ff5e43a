/*
 * Draws a 24-pixel translucent white dot that follows TouchEvents. onMessage clamps the point to
 * the display and answers at once with a new event carrying the clamped point. It then moves the
 * dot on the main thread.
 */
package com.seltatro.rtvservice.ui.screen.touch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.seltatro.rtvservice.ui.screen.base.ScreenView;

/**
 * A small pointer moved to each TouchEvent's point, kept within the screen. Answers a TouchEvent
 * with where the pointer now is.
 */
public class TouchScreen extends ScreenView {
    private static final int POINTER_SIZE = 24;
    private final View pointer;

    public TouchScreen(Context context) {
        super(context);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(0xccffffff);
        pointer = new View(context);
        pointer.setBackground(drawable);
        addView(pointer, new FrameLayout.LayoutParams(POINTER_SIZE, POINTER_SIZE));
    }

    @Override
    public Object onMessage(Object msg) {
        if (!(msg instanceof TouchEvent)) {
            return null;
        }
        TouchEvent event = (TouchEvent) msg;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // A new event is built so the caller's event is left unchanged.
        final TouchEvent at = new TouchEvent();
        at.press = event.press;
        // Clamped to 0..width-1: on a 1920-wide display, x = 2500 becomes 1919 and x = -40 becomes
        // 0.
        at.x = Math.max(0, Math.min(event.x, metrics.widthPixels - 1));
        at.y = Math.max(0, Math.min(event.y, metrics.heightPixels - 1));
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Offset by half the size, 12, so the dot is centred on the point; x = 1919 puts
                // its left edge at 1907.
                pointer.setTranslationX(at.x - POINTER_SIZE / 2);
                pointer.setTranslationY(at.y - POINTER_SIZE / 2);
            }
        });
        return at;
    }
}
