/*
 * Carries one queued log line: a handler message code in what, the text to display, and an
 * optional callback run on the queue thread before the text is sent.
 */
package com.seltatro.ruulai.gamestarter.message;

public class QueuedMessage {
    public int what;
    private String text;
    private Callback callback;

    public static interface Callback {
        void execute();
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
