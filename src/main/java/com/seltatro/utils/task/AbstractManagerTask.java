/*
 * Base for manager tasks. It holds the Context and the two notification senders the owner sets,
 * and wraps their sends so that a failed send asks the owner to rebind. The setters must run
 * before the matching protected methods, which use the fields without a null check. A failed send
 * is not retried here; only the rebind request goes out, and only when a listener is set.
 */
package com.seltatro.utils.task;

import android.content.Context;

import com.seltatro.utils.notification.DownloadNotification;
import com.seltatro.utils.notification.NoticeNotification;

/**
 * A task's context and its notification cards. When a card cannot be sent the owner is asked,
 * through {@link OnNeedRebinded}, to bind that notification again.
 */
public abstract class AbstractManagerTask {

    public interface OnNeedRebinded {
        void onRebindNoticeNotification();

        void onRebindDownloadNotification();
    }

    private final Context context;
    private NoticeNotification noticeNotification;
    private DownloadNotification downloadNotification;
    /**
     * Optional; when null, failed sends are dropped without any rebind request.
     */
    private OnNeedRebinded onNeedRebinded;

    public AbstractManagerTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setNoticeNotification(NoticeNotification noticeNotification) {
        this.noticeNotification = noticeNotification;
    }

    public void setDownloadNotification(DownloadNotification downloadNotification) {
        this.downloadNotification = downloadNotification;
    }

    public void setOnNeedRebinded(OnNeedRebinded onNeedRebinded) {
        this.onNeedRebinded = onNeedRebinded;
    }

    /** Shows a download card; returns its id, or null when it could not be sent. */
    protected String startDownload(String title, String iconUrl) {
        // A null id means the send failed, so a rebind is asked for; callers should skip later
        // updates for a null id, as ManagerTask does.
        String id = downloadNotification.startDownload(title, iconUrl);
        if (id == null) {
            rebindDownloadNotification();
        }
        return id;
    }

    protected void updateDownloadProgress(String id, int progress, String text, String iconUrl) {
        if (!downloadNotification.updateDownloadProgress(id, progress, text, iconUrl)) {
            rebindDownloadNotification();
        }
    }

    protected void finishDownload(String id) {
        if (!downloadNotification.finishDownload(id)) {
            rebindDownloadNotification();
        }
    }

    protected void popNotice(String title, String text, String iconUrl) {
        // Only the notice rebind is asked for here; the three download methods share
        // rebindDownloadNotification instead.
        if (!noticeNotification.popNotice(title, text, iconUrl) && onNeedRebinded != null) {
            onNeedRebinded.onRebindNoticeNotification();
        }
    }

    private void rebindDownloadNotification() {
        if (onNeedRebinded != null) {
            onNeedRebinded.onRebindDownloadNotification();
        }
    }
}
