/*
 * Keeps named ScreenView overlays and adds, removes or swaps them in the window. screens holds
 * every known view and is locked for access from any thread. shown holds the views in the window
 * and is only touched by runnables passed to runOnMain, which keeps window changes on the main
 * thread and in call order. register must come first, since it sets windowManager; send delivers a
 * message straight to a screen's onMessage on the caller's thread.
 */
package com.seltatro.rtvservice.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.seltatro.rtvservice.ui.screen.base.ScreenView;
import com.seltatro.rtvservice.ui.screen.boardimage.BoardImageScreen;
import com.seltatro.rtvservice.ui.screen.touch.TouchScreen;

import java.util.HashMap;
import java.util.Map;

/**
 * Named overlay screens on the TV. Callers may be on any thread: window changes run on the main
 * thread (at once when called there, else posted in order).
 */
public class ScreenController {
    private final Map<String, ScreenView> screens = new HashMap<String, ScreenView>();
    /** The views in the window by name; touched on the main thread only. */
    private final Map<String, ScreenView> shown = new HashMap<String, ScreenView>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;

    /**
     * Creates the board image and touch screens, not yet shown.
     */
    public void register(Context context) {
        // Must be set before show, which does nothing while windowManager is null.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        synchronized (screens) {
            screens.put("com.seltatro.tv.screen.boardimage", new BoardImageScreen(context));
            screens.put("com.seltatro.tv.screen.touch", new TouchScreen(context));
        }
    }

    /**
     * Removes every shown screen from the window and forgets all screens.
     */
    public void unregister(Context context) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (ScreenView view : shown.values()) {
                    windowManager.removeView(view);
                }
                shown.clear();
                // Set to null so that a show posted after this does nothing.
                windowManager = null;
                synchronized (screens) {
                    screens.clear();
                }
            }
        });
    }

    public void show(final String name) {
        // The view is looked up now, on the caller's thread; a name that isn't registered is
        // ignored.
        final ScreenView view = get(name);
        if (view == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The containsKey check makes a repeated show do nothing instead of adding the
                // same view twice.
                if (windowManager != null && !shown.containsKey(name)) {
                    shown.put(name, view);
                    windowManager.addView(view, newLayoutParams());
                }
            }
        });
    }

    public void hide(final String name) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Hiding a name that isn't shown does nothing.
                ScreenView view = shown.remove(name);
                if (view != null) {
                    windowManager.removeView(view);
                }
            }
        });
    }

    /**
     * Returns the named screen's answer to msg, or null when no such screen.
     */
    public Object send(String name, Object msg) {
        ScreenView view = get(name);
        // onMessage runs on the caller's thread; the screens move their own views through runOnUi.
        return view != null ? view.onMessage(msg) : null;
    }

    /**
     * Puts view under name, in the window in place of the old one if that was shown. Returns the
     * one replaced, or null.
     */
    public ScreenView attach(final String name, final ScreenView view) {
        ScreenView old;
        synchronized (screens) {
            old = screens.put(name, view);
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Only a shown screen is swapped in the window; otherwise the new view waits in
                // screens until the next show.
                ScreenView current = shown.remove(name);
                if (current != null) {
                    windowManager.removeView(current);
                    shown.put(name, view);
                    windowManager.addView(view, newLayoutParams());
                }
            }
        });
        // The old view is returned at once, before the posted swap has run.
        return old;
    }

    private ScreenView get(String name) {
        synchronized (screens) {
            return screens.get(name);
        }
    }

    private void runOnMain(Runnable r) {
        // On the main thread the task runs now; otherwise it is posted to the main Handler, whose
        // queue keeps posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /** Full screen, over other windows, neither focusable nor touchable. */
    private static WindowManager.LayoutParams newLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.TRANSLUCENT;
        // NOT_FOCUSABLE and NOT_TOUCHABLE keep keys and touches going to the windows underneath,
        // and TRANSLUCENT lets them show through.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        return params;
    }
}
