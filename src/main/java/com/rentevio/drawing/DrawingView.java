package com.rentevio.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.drawing.brush.BaseBrush;
import com.rentevio.drawing.brush.PenBrush;
import com.rentevio.drawing.model.Point2;
import com.rentevio.drawing.model.Stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface the user draws strokes on with the current brush. In mark mode it is transparent, so
 * the strokes mark what lies beneath; otherwise it is a white board.
 */
public class DrawingView extends View {
    /**
     * Brush for new strokes. Each stroke takes its own copy at touch-down, so later changes to
     * this brush reach only new strokes.
     */
    private final BaseBrush brush = new PenBrush(6, Color.RED);
    private List<Stroke> strokes = new ArrayList<>();
    private Stroke current;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMarkMode(false);
    }

    public void setMarkMode(boolean mark) {
        setBackgroundColor(mark ? Color.TRANSPARENT : Color.WHITE);
    }

    public BaseBrush getBrush() {
        return brush;
    }

    public void clear() {
        strokes = new ArrayList<>();
        invalidate();
    }

    /**
     * Shows these strokes in place of the drawn ones.
     */
    void setStrokes(List<Stroke> strokes) {
        this.strokes = strokes;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view leaves the touch unhandled, so it passes on to the views beneath.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke(brush.copy());
                strokes.add(current);
                // fall through: the first point
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke open, such as after ACTION_CANCEL, is dropped.
                if (current != null) {
                    current.getPoints().add(new Point2(event.getX(), event.getY(), SystemClock.uptimeMillis()));
                    invalidate();
                }
                // Returning true for ACTION_DOWN is what makes Android deliver the later moves and
                // the up to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                current = null;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are painted in list order, so later ones lie on top.
        for (Stroke stroke : strokes) {
            stroke.getBrush().render(canvas, stroke, false);
        }
    }
}
