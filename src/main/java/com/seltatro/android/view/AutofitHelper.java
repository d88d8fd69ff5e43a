/*
 * create() attaches to one TextView and registers a text watcher and a layout listener, both of
 * which call refit(). Each setter changes one bound and refits at once. refit measures the text
 * with a copy of the view's paint and writes the chosen size back in pixels.
 */
package com.seltatro.android.view;

import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Sizes a TextView's text between a minimum and a maximum so that it fits the view's width on one
 * line, again whenever the text or the layout changes.
 */
public class AutofitHelper {
    private final TextView textView;
    private float minTextSize;
    private float maxTextSize;

    private AutofitHelper(TextView textView) {
        this.textView = textView;
        // Until setMaxTextSize is called, the upper bound is the view's text size at creation,
        // already in pixels.
        maxTextSize = textView.getTextSize();
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refit();
            }
        });
        textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                refit();
            }
        });
    }

    public static AutofitHelper create(TextView textView) {
        return new AutofitHelper(textView);
    }

    public AutofitHelper setMaxTextSize(int unit, float size) {
        // Converts a value such as 20 sp into pixels with the display metrics, so both bounds are
        // compared in pixels.
        maxTextSize = TypedValue.applyDimension(unit, size, textView.getResources().getDisplayMetrics());
        refit();
        return this;
    }

    /**
     * @param size in pixels
     */
    public AutofitHelper setMinTextSize(float size) {
        minTextSize = size;
        refit();
        return this;
    }

    /**
     * Steps down one pixel at a time from the maximum. Before the first layout the width is
     * unknown and the maximum is used.
     */
    private void refit() {
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        String text = textView.getText().toString();
        // Measured on a copy, so the trial sizes never touch the paint the view draws with.
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: with max 20 and min 12 the loop tries 20, 19, 18 and so on, stopping at the
        // first size whose measured width fits. If even 12 is too wide it stops there, because 11
        // would fall below the minimum. A minimum above the maximum leaves the maximum.
        while (width > 0 && size - 1 >= minTextSize && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // TextView lays out again only when the size differs, so this does not loop.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
