/*
 * Receives log messages on the thread it was created on and appends each text to a growing buffer
 * that it copies whole into the TextView. A weak reference to the activity makes it ignore
 * messages once that activity has been collected.
 */
package com.seltatro.ruulai.gamestarter.message;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class TextLogHandler extends Handler {

    private static final String logTag = TextLogHandler.class.getSimpleName();

    private WeakReference<Activity> activityRef;
    private TextView textView;
    private StringBuilder buffer = new StringBuilder();
    
    public TextLogHandler(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activityRef.get() == null)
            return;

        // 160: append the message text to the log view
        if (msg.what == 160) {
            if (msg.obj != null) {
                // No separator is added, so lines run together unless the texts carry their own
                // line breaks.
                buffer.append((String)msg.obj);
                textView.setText(buffer.toString());
            }
        } else if (msg.what == 161) {
            // 161: re-post itself every second
            sendEmptyMessageDelayed(161, 1000);
        }
    }

}
