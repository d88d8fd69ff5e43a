/*
 * A notice card built by NoticeNotification and sent by pop(), which passes all its fields to that
 * notification's send as one JSON message. Title, text and icon are fixed at construction; the
 * background and title color may be set before popping.
 */
package com.seltatro.utils.notification;

import java.util.UUID;

/**
 * A notice card. Each has its own id, by which the service dismisses it.
 */
public class NoticeItem extends NotificationItem {
    /**
     * As an int this is -1, so colors go out as signed decimal text and white is sent as "-1".
     */
    private static final int WHITE = 0xffffffff;

    private final NoticeNotification notification;
    private final String title;
    private final String text;
    private final String iconUrl;
    private int titleColor = WHITE;
    /**
     * Stays null unless set, and then no bg_url key is sent.
     */
    private String bgUrl;

    NoticeItem(NoticeNotification notification, String title, String text, String iconUrl) {
        this.notification = notification;
        this.title = title;
        this.text = text;
        this.iconUrl = iconUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }

    @Override
    public boolean pop() {
        // Each call makes a new UUID, so popping the same item twice shows two cards.
        return notification.send("id", UUID.randomUUID().toString(), "title", title, "sub_title", text,
                "icon_url", iconUrl, "title_color", String.valueOf(titleColor),
                "sub_title_color", String.valueOf(WHITE), "bg_url", bgUrl);
    }
}
