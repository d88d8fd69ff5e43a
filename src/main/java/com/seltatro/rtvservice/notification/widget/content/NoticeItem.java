/*
 * A notice card with its own title and subtitle colors and an optional background URL; priority 0
 * puts it ahead of download cards. createItem sets the colors after construction.
 */
package com.seltatro.rtvservice.notification.widget.content;

public class NoticeItem extends DisplayItem {
    private int titleColor;
    private int subTitleColor;
    /**
     * Null until setBgUrl is called; createItem never sets it.
     */
    private String bgUrl;

    private NoticeItem(String id, String title, String subTitle, String iconUrl) {
        super(id, title, subTitle, iconUrl);
    }

    public static NoticeItem createItem(String id, String title, String subTitle, String iconUrl, int titleColor, int subTitleColor) {
        NoticeItem item = new NoticeItem(id, title, subTitle, iconUrl);
        item.titleColor = titleColor;
        item.subTitleColor = subTitleColor;
        return item;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public int getSubTitleColor() {
        return subTitleColor;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.bgUrl = bgUrl;
    }
}
