package com.rentevio.drawing.model;

import com.rentevio.drawing.brush.BaseBrush;

import java.util.ArrayList;
import java.util.List;

/**
 * One line drawn without lifting the finger, with the brush it was drawn with.
 */
public class Stroke {
    private final BaseBrush brush;
    private final List<Point2> points = new ArrayList<>();

    public Stroke(BaseBrush brush) {
        this.brush = brush;
    }

    public BaseBrush getBrush() {
        return brush;
    }

    /**
     * The live list, not a copy: DrawingView and DrawingPlayer add points through it.
     */
    public List<Point2> getPoints() {
        return points;
    }
}
