package com.rentevio.drawing.model;

/**
 * A point of a stroke, with the time in milliseconds at which it was drawn.
 */
public class Point2 {
    public float x;
    public float y;
    /**
     * DrawingView stores uptime here; the player's files hold time from the drawing's start.
     */
    public long t;

    public Point2(float x, float y, long t) {
        this.x = x;
        this.y = y;
        this.t = t;
    }
}
