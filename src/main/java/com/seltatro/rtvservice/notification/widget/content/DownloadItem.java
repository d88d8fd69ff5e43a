/*
 * A download card, built only through create(), with priority 1, which places it after notice
 * cards at 0.
 */
package com.seltatro.rtvservice.notification.widget.content;

public class DownloadItem extends DisplayItem {

    private DownloadItem(String id, String title, String subTitle, String iconUrl) {
        super(id, title, subTitle, iconUrl);
    }

    public static DownloadItem create(String id, String title, String subTitle, String iconUrl) {
        return new DownloadItem(id, title, subTitle, iconUrl);
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
