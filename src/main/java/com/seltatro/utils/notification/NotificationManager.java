/*
 * Maps a type string to a new notification sender. The result is not bound, so the caller must
 * still call register before anything can be sent.
 */
package com.seltatro.utils.notification;

/**
 * Makes the notification of a type.
 */
public class NotificationManager {

    /**
     * A new NoticeNotification for "notice_notification", a new DownloadNotification for
     * "download_notification", else null.
     */
    public static BaseNotification getNotification(String type) {
        // Every call makes a new object, so two calls give two separate bindings once both are
        // registered.
        if ("notice_notification".equals(type)) {
            return new NoticeNotification();
        } else if ("download_notification".equals(type)) {
            return new DownloadNotification();
        }
        return null;
    }
}
