/*
 * Base for overlays that ScreenController puts in the window. Subclasses answer messages in
 * onMessage and push view changes to the main thread through runOnUi.
 */
package com.seltatro.rtvservice.ui.screen.base;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A full-screen overlay that ScreenController adds to the window. onMessage may run on any thread:
 * it answers at once and changes its views through runOnUi.
 */
public abstract class ScreenView extends FrameLayout {

    public ScreenView(Context context) {
        super(context);
    }

    /**
     * Returns the screen's answer to msg, or null.
     */
    public abstract Object onMessage(Object msg);

    /**
     * Runs r now on the main thread, else posts it to the view.
     */
    protected void runOnUi(Runnable r) {
        // On the main thread the change is applied before onMessage returns; from other threads it
        // runs later via post.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            post(r);
        }
    }
}
