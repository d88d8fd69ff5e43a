/*
 * Runs its URL list one file at a time on the calling thread. Each file goes through a new
 * DownloadTask whose fetch() reports straight to this task's listener. The loop and cancel() share
 * the task in flight through a volatile field, so a cancel reaches the file being fetched as well
 * as the ones still to come.
 */
package com.seltatro.utils.downloadmanager;

import android.net.Uri;

import com.seltatro.utils.logger.Logger;

import java.io.IOException;
import java.util.List;

/**
 * URL i saved into folder i under the URL's last path segment, one after another. Progress is the
 * share of files done (0-1); each update hands on the file being fetched. The first file that
 * fails or is canceled stops the rest and reports onDownloadCancel.
 */
public class MultipleDownloadTask extends BaseDownloadTask {
    private final List<String> urls;
    private final List<String> folders;
    private volatile int done;
    private volatile DownloadTask current;

    MultipleDownloadTask(List<String> urls, List<String> folders) {
        this.urls = urls;
        this.folders = folders;
    }

    public int getCount() {
        return urls.size();
    }

    @Override
    public float getProgress() {
        return done / (float) urls.size();
    }

    @Override
    public void cancel() {
        super.cancel();
        // Copied to a local because the download thread replaces current between files. The flag
        // set above still stops the next file, even when this one has already finished.
        DownloadTask task = current;
        if (task != null) {
            task.cancel();
        }
    }

    @Override
    void download() {
        listener.onDownloadStart();
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            current = new DownloadTask(url, folders.get(i), Uri.parse(url).getLastPathSegment());
            try {
                // The canceled check catches a cancel that lands between two files before the next
                // fetch starts; files already finished are kept.
                if (canceled || !current.fetch(listener)) {
                    listener.onDownloadCancel("download canceled: " + url);
                    return;
                }
            } catch (IOException e) {
                Logger.e("download failed: " + url, e);
                listener.onDownloadCancel("download failed: " + e.getMessage());
                return;
            }
            // Counted only after a whole file, so getProgress moves in steps: with 4 URLs it reads
            // 0.25 after the first and 1.0 after the last. An empty list goes straight to
            // completion with "0 files downloaded".
            done++;
            listener.onDownloadUpdate(current);
        }
        listener.onDownloadCompletion(done + " files downloaded");
    }
}
