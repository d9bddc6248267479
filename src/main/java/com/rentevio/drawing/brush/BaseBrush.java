/*
 * Holds a brush's width, color and erase flag, keeps an Android Paint in step with them, and works
 * out the canvas area a stroke's points cover. draw records how many points it has seen and
 * returns the bounds of all of them. getNewBounds then uses that count to bound only the points
 * added since, starting from the last drawn point. Both return the same shared RectF, so each call
 * overwrites the previous result. Only width, color and erase are persisted, through Parcel in
 * that fixed order or through a Gson round trip in copy.
 */
package com.rentevio.drawing.brush;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.rentevio.drawing.model.Stroke;
import com.rentevio.drawing.model.Point2;

/**
 * 画笔基类
 */
public abstract class BaseBrush implements Parcelable {

    private float width;
    private int color;
    private boolean erase;

    /**
     * Transient so Gson leaves it out of copy; it is created lazily by getPaint.
     */
    private transient Paint paint;
    /**
     * One rectangle reused by every computeBounds call, so a caller must read the result before
     * the next draw or getNewBounds on this brush.
     */
    private final transient RectF bounds = new RectF();

    /**
     * Number of points the stroke had at the last draw; transient, so a Gson copy does not carry
     * it over.
     */
    transient int drawnCount = 0;

    BaseBrush(float width, int color) {
        this.width = width;
        this.color = color;
    }

    /**
     * Fields must be read before updatePaint so the new Paint gets the parcelled width, color and
     * erase mode.
     */
    BaseBrush(Parcel dest) {
        readFromParcel(dest);
        updatePaint();
    }

    /**
     * Bounds the last newPointCount points, clamped to the whole list when the count exceeds it;
     * an empty stroke or a count of zero or less gives an empty rectangle.
     */
    private RectF computeBounds(Stroke stroke, int newPointCount) {
        if (stroke.getPoints().size() < 1 || newPointCount <= 0) {
            bounds.setEmpty();
            return bounds;
        }

        // 计算最后 newPointCount 个点的范围
        int pointCount = stroke.getPoints().size();
        // Example: 10 points and newPointCount 4 give startIndex 6, so points 6 to 9 are measured.
        int startIndex = pointCount - Math.min(pointCount, newPointCount);
        int endIndex = pointCount;

        Point2 p;

        // Seeding with a real point lets the min/max loop start from actual coordinates instead of
        // zero.
        p = stroke.getPoints().get(startIndex);

        bounds.left = p.x;
        bounds.top = p.y;
        bounds.right = p.x;
        bounds.bottom = p.y;

        for (int i = startIndex; i < endIndex; ++i) {
            p = stroke.getPoints().get(i);
            bounds.left = Math.min(p.x, bounds.left);
            bounds.top = Math.min(p.y, bounds.top);

            bounds.right = Math.max(p.x, bounds.right);
            bounds.bottom = Math.max(p.y, bounds.bottom);
        }

        // 向外扩展一个笔画宽度，避免有些点渲染范围不全
        bounds.left -= getWidth() / 2f;
        bounds.top -= getWidth() / 2f;

        bounds.right += getWidth() / 2f;
        bounds.bottom += getWidth() / 2f;

        return bounds;
    }

    /**
     * 渲染笔画的全部点到画布上
     *
     * @param canvas 画布
     * @param stroke 待渲染的笔画
     * @return 全部点占用的范围
     */
    public RectF draw(Canvas canvas, Stroke stroke, boolean cached) {
        // Recording the full count here is what lets getNewBounds later cover only the points
        // added after this draw.
        drawnCount = stroke.getPoints().size();
        return computeBounds(stroke, drawnCount);
    }

    /**
     * 计算出新增笔画占用的范围
     *
     * @param stroke 待渲染的笔画
     * @return 新增的点占用的范围
     */
    public RectF getNewBounds(Stroke stroke) {
        // The +1 includes the last point already drawn, so the joining segment is covered:
        // drawnCount 10 and 14 points give 5, covering points 9 to 13. With no new points this
        // bounds just the last point.
        return computeBounds(stroke, stroke.getPoints().size() - drawnCount + 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseBrush> T copy() {
        // Round trip through JSON copies only non-transient fields; the copy builds its own Paint
        // on the first getPaint call.
        Gson gson = new Gson();
        String json = gson.toJson(this);

        return (T) gson.fromJson(json, getClass());
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseBrush> T setWidth(float width) {
        this.width = width;
        updatePaint();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseBrush> T setColor(int color) {
        this.color = color;
        updatePaint();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseBrush> T setErase(boolean erase) {
        this.erase = erase;
        updatePaint();
        return (T) this;
    }

    /**
     * Read order must match writeToParcel: width, color, then erase as an int where 1 means true.
     */
    protected void readFromParcel(Parcel dest) {
        width = dest.readFloat();
        color = dest.readInt();
        erase = dest.readInt() == 1;
    }

    public float getWidth() {
        return width;
    }

    public RectF render(Canvas canvas, Stroke stroke, boolean cached) {
        return draw(canvas, stroke, cached);
    }

    public int getColor() {
        return color;
    }

    public boolean getErase() {
        return erase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The nested updatePaint call in turn calls getPaint, which then finds paint already set and
     * returns it, so there is no recursion.
     */
    final Paint getPaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            updatePaint();
        }
        return paint;
    }

    /**
     * CLEAR mode is set while erase is on and removed when it is off.
     */
    protected void updatePaint() {
        Paint src = getPaint();
        src.setStrokeWidth(getWidth());
        src.setColor(getColor());
        // Erasing clears with the CLEAR xfermode; drawing again removes it.
        src.setXfermode(getErase() ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match readFromParcel; erase goes out as 1 or 0.
        dest.writeFloat(width);
        dest.writeInt(color);
        dest.writeInt(erase ? 1 : 0);
    }
}
