package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image cut to a circle, with a ring of the border colour around it.
 */
public class RoundImageView extends AppCompatImageView {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path clip = new Path();

    public RoundImageView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int width) {
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float border = borderPaint.getStrokeWidth();
        clip.reset();
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, radius - border, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restore();
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - border / 2f, borderPaint);
    }
}
