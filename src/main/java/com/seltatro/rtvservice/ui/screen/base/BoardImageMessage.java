/*
 * The message onMessage of the board image screen takes: true shows its image, false hides it.
 */
package com.seltatro.rtvservice.ui.screen.base;

/**
 * Tells the board image screen whether to show its image.
 */
public class BoardImageMessage {
    private final boolean show;

    public BoardImageMessage(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
