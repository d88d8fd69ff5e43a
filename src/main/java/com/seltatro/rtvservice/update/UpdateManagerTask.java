/*
 * Handles the service's own update. It reads the info and url entries from the task's extra string
 * and asks the user through a system-level dialog. On acceptance, it downloads the package into
 * the task's path, reporting through the inherited notification helpers. When the download
 * completes, it sets the file's mode to 644 and opens it with the package installer.
 * showUpdateDialog must run first, because downloadUpdate relies on the downloadUrl it sets, and
 * downloadTag carries the notification id from the start callback to the later ones.
 */
package com.seltatro.rtvservice.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.seltatro.rtvservice.SyntrolConstant;
import com.seltatro.utils.Util;
import com.seltatro.utils.downloadmanager.BaseDownloadTask;
import com.seltatro.utils.downloadmanager.DownloadFactory;
import com.seltatro.utils.downloadmanager.DownloadManager;
import com.seltatro.utils.downloadmanager.DownloadTask;
import com.seltatro.utils.task.ManagerTask;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class UpdateManagerTask extends ManagerTask {

    private static final String TAG = UpdateManagerTask.class.getSimpleName();
    /**
     * Fixed uuid used only to build the splash image URL for this task's notices.
     */
    private static final String appUuid = "396ddf7c-553e-11e5-907f-ac162d8ab570";

    String message;
    /**
     * Notification id returned by startDownload. It stays null until the download starts, and the
     * progress and finish calls are skipped while it is null.
     */
    String downloadTag;
    String downloadUrl;

    public UpdateManagerTask(Context context) {
        super(context);
    }

    public void showUpdateDialog() {
        // info becomes the dialog text; url is required, and its absence throws before any dialog
        // is built.
        Map<String,String> map = Util.parseGetStrings(getExtra());
        message = map.get("info");
        downloadUrl = map.get("url");
        if (TextUtils.isEmpty(downloadUrl)) throw new NullPointerException("download url can not set to be null");
        Dialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("更新")
                .setMessage(message)
                .setPositiveButton("去尝鲜", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadUpdate();
                    }
                })
                .setNegativeButton("残忍拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "not update");
                    }
                })
                .create();
        // The system alert window type lets the dialog appear from a non-activity context such as
        // a service; this needs the SYSTEM_ALERT_WINDOW permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }

    private void downloadUpdate() {
        final File file = new File(getPath());
        // mkdir creates only the last path element, so the parent directory must already exist.
        if (!file.exists()) {
            file.mkdir();
        }
        // The third argument comes from Util.EncodeMD5 of the URL, so the same URL always yields
        // the same value.
        final DownloadTask downloadTask = DownloadFactory.create(downloadUrl, file.getAbsolutePath(), Util.EncodeMD5(downloadUrl));
        downloadTask.setOnDownloadListener(new BaseDownloadTask.OnDownloadListener() {
            @Override
            public void onDownloadStart() {
                downloadTag = startDownload("开始下载更新包程序",
                        SyntrolConstant.BASE_API + appUuid + "/splash.jpg");
            }

            @Override
            public void onDownloadUpdate(BaseDownloadTask task) {
                if (downloadTag != null && task != null) {
                    updateDownloadProgress(downloadTag, (int) task.getProgress(), "正在下载更新包程序",
                            SyntrolConstant.BASE_API + getUuid() + "/splash.jpg");
                }
            }

            @Override
            public void onDownloadCompletion(String message) {
                if (downloadTag != null && downloadTask != null) {
                    finishDownload(downloadTag);
                    popNotice("安装更新程序", "开始更新", SyntrolConstant.BASE_API + appUuid + "/splash.jpg");
                    try {
                        // Mode 644 makes the file readable by other apps so the installer can open
                        // it. waitFor blocks until chmod exits, and a failure is only printed
                        // before the installer is launched anyway.
                        String[] command = {"chmod", "644", downloadTask.getFilename()};
                        Runtime runtime = Runtime.getRuntime();
                        runtime.exec(command).waitFor();
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(new File(downloadTask.getFilename())), "application/vnd.android.package-archive");
                    // NEW_TASK is required when starting an activity from a non-activity context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(i);
                }
            }

            @Override
            public void onDownloadCancel(String message) {
                if (downloadTag != null) {
                    finishDownload(downloadTag);
                }
                // The failure notice is posted even when the start callback never ran and no
                // notification was opened.
                popNotice("安装更新程序", "下载失败", SyntrolConstant.BASE_API + appUuid + "/splash.jpg");
            }
        });
        downloadTask.setIconUrl(SyntrolConstant.BASE_API + appUuid + "/splash.jpg");
        // Returns without waiting; all results arrive through the listener above.
        DownloadManager.getInstance().asyncStart(downloadTask);
    }
}
