/*
 * Runs one game's install or uninstall and tells the rest of the app by broadcast. install builds
 * a DownloadTask into a .part folder and runs it on its own thread. The listener set there does
 * all later work on that thread: it drives the download card, renames .part to the final folder,
 * calls onDownloaded and broadcasts. state moves IDLE, EXECUTE, LOCKED, COMPLETE and is volatile
 * because the download thread writes it while others poll the is-methods.
 */
package com.seltatro.utils.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.BaseDownloadTask;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.DownloadTask;
import com.seltatro.utils.logger.Logger;

import java.io.File;

/**
 * Installs a game by downloading the extra's {@code url} into {@code <path>/<uuid>.part/} (with a
 * download card) and renaming that folder to {@code <path>/<uuid>/} once the package is complete,
 * and uninstalls it by deleting that folder. Each ends with ACTION_UPDATE_SUCCESS or
 * ACTION_UPDATE_FAILED (extra gameId). A failed or canceled install deletes the .part folder.
 */
public class ManagerTask extends AbstractManagerTask {
    private static final String ACTION_UPDATE_SUCCESS = "com.seltatro.rtvservice.manager.ACTION_UPDATE_SUCCESS";
    private static final String ACTION_UPDATE_FAILED = "com.seltatro.rtvservice.manager.ACTION_UPDATE_FAILED";
    /**
     * A new task starts IDLE and never returns to it; both install results and uninstall end in
     * COMPLETE.
     */
    private static final int IDLE = 0;
    private static final int EXECUTE = 1;
    private static final int LOCKED = 2;
    private static final int COMPLETE = 3;

    private String title;
    private String path;
    private String extra;
    private String uuid;
    private volatile int state = IDLE;
    /**
     * Kept only so that cancelInstall can reach the running download.
     */
    private DownloadTask downloadTask;

    public ManagerTask(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getUuid() {
        return uuid;
    }

    /** True while downloading. */
    public boolean isExecute() {
        return state == EXECUTE;
    }

    /** True once downloaded, while installing. */
    public boolean isLocked() {
        return state == LOCKED;
    }

    public boolean isComplete() {
        return state == COMPLETE;
    }

    public void install(String uuid) {
        this.uuid = uuid;
        // Built from uuid so that the card shows this game's image.
        final String iconUrl = SyntrolConstant.BASE_URL + uuid + "/splash.jpg";
        final File folder = new File(path, uuid);
        // Keeps the download apart from the final folder so a half-done install never sits at
        // <path>/<uuid>. With path "/mnt/usb" and uuid "g1", the file goes into /mnt/usb/g1.part
        // and later moves to /mnt/usb/g1.
        final File part = new File(path, uuid + ".part");
        String url = Util.parseGetStrings(extra).get("url");
        // The saved file keeps the URL's last segment (g.zip in the example), both in the .part
        // folder and in the final one.
        final String name = Uri.parse(url).getLastPathSegment();
        final DownloadTask task = DownloadFactory.create(url, part.getAbsolutePath(), name);
        task.setOnDownloadListener(new BaseDownloadTask.OnDownloadListener() {
            // Card id from onDownloadStart; null when the card could not be shown, in which case
            // the card calls below are skipped.
            String downloadId;

            @Override
            public void onDownloadStart() {
                downloadId = startDownload(title, iconUrl);
            }

            @Override
            public void onDownloadUpdate(BaseDownloadTask t) {
                if (downloadId != null) {
                    // Progress is 0-100 here, cut to a whole percent, so 42.7 shows as 42%.
                    updateDownloadProgress(downloadId, (int) t.getProgress(), title, iconUrl);
                }
            }

            @Override
            public void onDownloadCompletion(String message) {
                // Clears an earlier install at the final path first so that it does not stand in
                // the way of the rename; the old folder is already gone when the rename is tried.
                delete(folder);
                if (!part.renameTo(folder)) {
                    // A failed rename is handled like a failed download: the card closes, .part is
                    // deleted and ACTION_UPDATE_FAILED goes out.
                    onDownloadCancel("can't move " + part + " to " + folder);
                    return;
                }
                if (downloadId != null) {
                    finishDownload(downloadId);
                }
                // LOCKED covers the onDownloaded hook, so isLocked reads true while a subclass
                // works on the file, and COMPLETE comes only after the hook returns.
                state = LOCKED;
                onDownloaded(new File(folder, name).getAbsolutePath());
                state = COMPLETE;
                sendBroadcast(ACTION_UPDATE_SUCCESS);
            }

            @Override
            public void onDownloadCancel(String message) {
                Logger.e("install " + ManagerTask.this.uuid + ": " + message);
                if (downloadId != null) {
                    finishDownload(downloadId);
                }
                // Removes the partial folder and anything saved in it; the final folder is not
                // touched here.
                delete(part);
                // A failure also ends in COMPLETE, so isComplete alone does not tell whether the
                // install worked; the broadcast action does.
                state = COMPLETE;
                sendBroadcast(ACTION_UPDATE_FAILED);
            }
        });
        downloadTask = task;
        // Set before the thread starts, so isExecute is already true when install returns.
        state = EXECUTE;
        DownloadManager.getInstance().asyncStart(task);
    }

    /** Called on the download thread once the file is saved, before the success broadcast. */
    protected void onDownloaded(String filename) {
    }

    public void uninstall(String uuid) {
        this.uuid = uuid;
        // Whether or not the folder existed, uninstall goes on to report success.
        delete(new File(path, uuid));
        state = COMPLETE;
        sendBroadcast(ACTION_UPDATE_SUCCESS);
    }

    /** Cancels the running download, which then reports ACTION_UPDATE_FAILED. */
    public void cancelInstall() {
        if (downloadTask != null) {
            // Only sets the flag; the download thread notices it at its next read and then goes
            // through onDownloadCancel. Before install has run there is nothing to cancel.
            downloadTask.cancel();
        }
    }

    public void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // The extra is the uuid from the latest install or uninstall call on this task.
        intent.putExtra("gameId", uuid);
        getContext().sendBroadcast(intent);
    }

    private static void delete(File file) {
        // Depth first, because a folder that still has children cannot be deleted. For a plain or
        // missing file listFiles is null, and only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
