/*
 * Sends notice cards of type "notice_notification"; popNotice builds a NoticeItem with the default
 * colors and sends it in one step.
 */
package com.seltatro.utils.notification;

public class NoticeNotification extends BaseNotification {

    public NoticeNotification() {
        super("notice_notification");
    }

    public NoticeItem obtainNotificationItem(String title, String text, String iconUrl) {
        return new NoticeItem(this, title, text, iconUrl);
    }

    public boolean popNotice(String title, String text, String iconUrl) {
        return obtainNotificationItem(title, text, iconUrl).pop();
    }
}
