/*
 * Process-wide entry point that runs a task's download() either on the caller's thread or on a new
 * thread named "download". It keeps no queue or record of tasks, so every asyncStart call gets a
 * thread of its own and the listener callbacks run there.
 */
package com.seltatro.utils.downloadmanager;

public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    /** Runs the download on the calling thread. */
    public void start(BaseDownloadTask task) {
        task.download();
    }

    /** Runs the download on a new thread. */
    public void asyncStart(final BaseDownloadTask task) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                task.download();
            }
        }, "download").start();
    }
}
