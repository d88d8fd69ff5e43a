/*
 * Shows that AutofitHelper shrinks a TextView's text to the largest size that fits its width, and
 * restores the maximum for text that already fits. NATIVE graphics mode gives real text
 * measurement, so the widths compared are meaningful.
 */
package com.seltatro.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutofitHelperTest {

    @Test
    public void longTitleShrinksToFitAndShortOneGetsMaxBack() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Text size ranges from 1 px up to 40 px.
        AutofitHelper.create(view).setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, 40).setMinTextSize(1);
        String title = "A very long download title that never fits";
        view.setText(title);
        // Before any measure, the view keeps the maximum size.
        assertEquals(40, view.getTextSize(), 0);
        // Exactly 200 px wide with an unspecified height; measuring and layout give the helper the
        // width to fit to.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, 200, 60);
        float size = view.getTextSize();
        // Together with the check below, this shows the size is the largest that fits: the title
        // fits at size but is wider than 200 px at size + 1.
        assertTrue(view.getPaint().measureText(title) <= 200);
        TextPaint larger = new TextPaint(view.getPaint());
        larger.setTextSize(size + 1);
        assertTrue(larger.measureText(title) > 200);

        view.setText("Short");
        assertEquals(40, view.getTextSize(), 0);
    }
}
