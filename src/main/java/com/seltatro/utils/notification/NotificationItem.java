package com.seltatro.utils.notification;

/**
 * One notification ready to be shown.
 */
public abstract class NotificationItem {

    /**
     * Sends it; false when it was not sent.
     */
    public abstract boolean pop();
}
