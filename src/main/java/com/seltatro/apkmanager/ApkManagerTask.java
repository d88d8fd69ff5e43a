/*
 * Adds download handling to ManagerTask: onDownloaded passes the file path to the system package
 * installer as an .apk view intent.
 */
package com.seltatro.apkmanager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.seltatro.utils.task.ManagerTask;

import java.io.File;

/**
 * Installs an Android game: once downloaded, the .apk goes to the package installer.
 */
public class ApkManagerTask extends ManagerTask {

    public ApkManagerTask(Context context) {
        super(context);
    }

    @Override
    protected void onDownloaded(String filename) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
        // Needed because the context is not necessarily an Activity, and starting an activity from
        // any other context requires a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
    }
}
