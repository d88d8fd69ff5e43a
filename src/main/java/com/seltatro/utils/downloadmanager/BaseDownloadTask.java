/*
 * Base for downloads: a subclass supplies download() and getProgress() and reports through the
 * OnDownloadListener. The listener must be set before download() runs, because the subclasses call
 * it without a null check. Callers may attach an opaque tag and may cancel from another thread.
 */
package com.seltatro.utils.downloadmanager;

/**
 * A download run by {@link DownloadManager}; it reports to its listener on the thread it runs on.
 */
public abstract class BaseDownloadTask {

    public interface OnDownloadListener {
        void onDownloadStart();

        void onDownloadUpdate(BaseDownloadTask task);

        void onDownloadCompletion(String message);

        void onDownloadCancel(String message);
    }

    protected OnDownloadListener listener;
    /**
     * Volatile because cancel() is called on one thread while download() reads the flag in its
     * loop on another, and the loop must see the change.
     */
    protected volatile boolean canceled;
    private Object tag;

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.listener = listener;
    }

    public abstract float getProgress();

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Stops the download at its next read; the listener then gets onDownloadCancel. */
    public void cancel() {
        canceled = true;
    }

    /** Runs the whole download on the calling thread. */
    abstract void download();
}
