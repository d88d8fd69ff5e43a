/*
 * Runs a background loop that takes queued text messages in order, at most one per half-second
 * pass, runs each one's optional callback and then forwards its text to a Handler. postMessage may
 * be called from any thread; requestStop makes the loop exit at its next pass.
 */
package com.seltatro.ruulai.gamestarter.message;

import android.os.Handler;

import java.util.LinkedList;

public class MessageQueueThread extends Thread {

    private static final String logTag = MessageQueueThread.class.getSimpleName();

    private Handler handler;
    private LinkedList<QueuedMessage> pending = new LinkedList<QueuedMessage>();
    private boolean stopRequested;
        
    public MessageQueueThread(Handler handler) {
        super("doudizhu");
        this.handler = handler;
    }

    @Override
    public synchronized void start() {
        stopRequested = false;
        super.start();
    }

    public void postMessage(int what, String text) {
        postMessage(what, text, null);
    }

    public void postMessage(int what, String text, QueuedMessage.Callback callback) {

        synchronized(pending) {
            QueuedMessage msg = new QueuedMessage();
            msg.what = what;
            msg.setText(text);
            msg.setCallback(callback);
            pending.add(msg);
        }
    }

    @Override
    public void run() {
        while(true) {
            QueuedMessage msg;
            synchronized(this) {
                if (stopRequested)
                    break;

                if (!pending.isEmpty()) {

                    synchronized(pending) {

                        // The callback runs before removal and before the text is sent, so
                        // anything it posts joins the tail and removeFirst still takes this
                        // message.
                        msg = pending.getFirst();

                        QueuedMessage.Callback callback = msg.getCallback();
                        if (callback != null)
                            callback.execute();
                        pending.removeFirst();
                        handler.obtainMessage(msg.what, msg.getText()).sendToTarget();
                    }
                }
            }

            try {
                // This pause sets the pace: three messages queued together reach the handler about
                // 500 ms apart.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void requestStop() {
        stopRequested = true;
    }

}
