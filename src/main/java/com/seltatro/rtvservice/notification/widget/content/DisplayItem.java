/*
 * Base for a card in the notification overlay, holding an id, two texts and an icon URL.
 * Subclasses set the priority, and lower values sort first, so a NoticeItem (0) comes before a
 * DownloadItem (1).
 */
package com.seltatro.rtvservice.notification.widget.content;

/**
 * One card of the notification overlay. Lower priorities sort first.
 */
public abstract class DisplayItem {
    private String id;
    private String title;
    private String subTitle;
    private String iconUrl;

    protected DisplayItem(String id, String title, String subTitle, String iconUrl) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.iconUrl = iconUrl;
    }

    public abstract int getPriority();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * Takes the item's texts and icon.
     */
    public void copy(DisplayItem item) {
        title = item.title;
        subTitle = item.subTitle;
        iconUrl = item.iconUrl;
    }
}
