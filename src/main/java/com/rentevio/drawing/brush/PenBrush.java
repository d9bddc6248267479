package com.rentevio.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.rentevio.drawing.model.Point2;
import com.rentevio.drawing.model.Stroke;

import java.util.List;

/**
 * Draws a stroke as a round-capped line through its points.
 */
public class PenBrush extends BaseBrush {

    public PenBrush(float width, int color) {
        super(width, color);
    }

    /**
     * For copy(): Gson builds the copy through it, so that the transient fields are made.
     */
    private PenBrush() {
        this(0, 0);
    }

    @Override
    public RectF draw(Canvas canvas, Stroke stroke, boolean cached) {
        List<Point2> points = stroke.getPoints();
        if (!points.isEmpty()) {
            Paint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            Path path = new Path();
            path.moveTo(points.get(0).x, points.get(0).y);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
            // A path with only a moveTo draws nothing. The zero-length segment lets the round cap
            // paint a single tap as a dot.
            if (points.size() == 1) {
                path.lineTo(points.get(0).x, points.get(0).y);
            }
            canvas.drawPath(path, paint);
        }
        return super.draw(canvas, stroke, cached);
    }
}
