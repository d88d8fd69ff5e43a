/*
 * Downloads one URL over HttpURLConnection into a file. download() sends onDownloadStart, lets
 * fetch() stream the body, then ends with onDownloadCompletion (carrying the saved path) or
 * onDownloadCancel. MultipleDownloadTask also calls fetch() directly with its own listener, which
 * is why fetch takes the update target as a parameter. Progress is written on the download thread
 * and read from others through the volatile field.
 */
package com.seltatro.utils.downloadmanager;

import com.seltatro.utils.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One URL saved into a folder under a file name. Progress is 0-100.
 */
public class DownloadTask extends BaseDownloadTask {
    private final String url;
    private final File file;
    private String iconUrl;
    private volatile float progress;

    DownloadTask(String url, String folder, String name) {
        this.url = url;
        this.file = new File(folder, name);
    }

    public String getFilename() {
        return file.getAbsolutePath();
    }

    @Override
    public float getProgress() {
        return progress;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    void download() {
        // A cancel, or any IOException including a non-2xx reply, ends in onDownloadCancel; the
        // message tells which of the two it was.
        listener.onDownloadStart();
        try {
            if (fetch(listener)) {
                listener.onDownloadCompletion(getFilename());
            } else {
                listener.onDownloadCancel("download canceled: " + url);
            }
        } catch (IOException e) {
            Logger.e("download failed: " + url, e);
            listener.onDownloadCancel("download failed: " + e.getMessage());
        }
    }

    /**
     * Saves the URL into the file, telling {@code updates} each time the whole percent changes.
     * Returns false when canceled; a canceled or failed download leaves no file.
     */
    boolean fetch(OnDownloadListener updates) throws IOException {
        // Makes the whole folder chain first; the mkdirs result is not looked at, so a folder that
        // cannot be made shows up as an IOException when the file is opened.
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        boolean done = false;
        try {
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 pass, while 304 and 404 throw
            // and end the download as failed.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE;
            // progress then stays 0 and no updates are sent before the end.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long read = 0;
                int last = -1;
                int n;
                // canceled is checked before each read, so a cancel takes effect within one
                // 8192-byte buffer or one blocking read, which the 30 s read timeout bounds.
                while (!canceled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    read += n;
                    if (length > 0) {
                        progress = read * 100f / length;
                        // Only a change of the whole percent notifies. For a 1,000,000-byte body
                        // the first 8192 bytes give 0.8192, whole 0, which differs from the
                        // starting -1, so one update goes out. Further updates come as it crosses
                        // 1, 2 and so on, at most about 101 in all.
                        if ((int) progress != last) {
                            last = (int) progress;
                            updates.onDownloadUpdate(this);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Read after both streams are closed, so a cancel that arrives even after the last
            // byte still counts: the file is deleted and false is returned.
            done = !canceled;
            if (done) {
                // Set to 100 even when the length was unknown, so a finished task always reads
                // 100; no listener call follows this.
                progress = 100;
            }
            return done;
        } finally {
            connection.disconnect();
            // Runs on every exit that did not finish, including exceptions thrown before or during
            // the copy, so a partial file is never left behind.
            if (!done) {
                file.delete();
            }
        }
    }
}
