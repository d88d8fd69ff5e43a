/*
 * A touch a controller sends to the touch screen: press state plus x and y in pixels.
 */
package com.seltatro.rtvservice.ui.screen.touch;

/**
 * A controller's touch: press state and a point in screen pixels.
 */
public class TouchEvent {
    public int press;
    public int x;
    public int y;
}
