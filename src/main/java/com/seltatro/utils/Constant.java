/*
 * Design sizes in pixels for a 1280-pixel-wide layout; getRatio turns them into display pixels.
 */
package com.seltatro.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Sizes in pixels on the 1280-wide design; {@link #getRatio()} scales them to the display.
 */
public class Constant {
    public static final float textSize = 30f;
    public static final float subTextSize = 24f;

    private static final float DESIGN_WIDTH = 1280f;

    /**
     * @return the display's longer side divided by 1280
     */
    public static float getRatio() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Using the longer side makes portrait and landscape agree. A 1920x1080 display gives 1920
        // / 1280 = 1.5, so textSize 30 becomes 45.
        return Math.max(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH;
    }
}
