/*
 * Sends download cards of type "download_notification" through BaseNotification. Every message
 * carries an opt field of start, update or finish, plus the card id that ties the three together.
 */
package com.seltatro.utils.notification;

import java.util.UUID;

/**
 * Download cards: start one, update its progress, finish it, all by the id start returns.
 */
public class DownloadNotification extends BaseNotification {

    public DownloadNotification() {
        super("download_notification");
    }

    /**
     * The new card's id, or null when it was not sent.
     */
    public String startDownload(String title, String iconUrl) {
        // The id is made here, not by the service, so it is known before the send; it is dropped
        // when the send fails.
        String id = UUID.randomUUID().toString();
        return send("opt", "start", "id", id, "title", title, "icon_url", iconUrl) ? id : null;
    }

    public boolean updateDownloadProgress(String id, int progress, String text, String iconUrl) {
        // The text goes in as the title and the progress as the subtitle with a percent sign, so
        // 42 becomes "42%".
        return send("opt", "update", "id", id, "title", text, "icon_url", iconUrl, "sub_title", progress + "%");
    }

    public boolean finishDownload(String id) {
        return send("opt", "finish", "id", id);
    }
}
