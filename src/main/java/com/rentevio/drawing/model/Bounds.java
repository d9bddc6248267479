/*
 * Describes a rectangle with an index, label, scale and weight, where -1 in the numeric fields
 * marks a value as unset. It converts to and from RectF and tests points against the rectangle
 * resized by its scale. Instances sort by index through Comparable. They travel through Parcel,
 * with the field order fixed by the private constructor and writeToParcel, or through a Gson round
 * trip in copy.
 */
package com.rentevio.drawing.model;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 矩形
 */
public class Bounds implements Parcelable, Comparable {

    /**
     * 索引，用于排序
     */
    private int index;

    private String label;

    private float left;
    private float top;
    private float right;
    private float bottom;
    private float scale;
    private float weight;

    /**
     * Public entry point: gives a rectangle with every field unset and index -1.
     */
    public Bounds() {
        this(-1);
    }

    /**
     * reset runs first so the given index overrides reset's -1 while the rest stays unset.
     */
    Bounds(int i) {
        reset();
        setIndex(i);
    }

    /**
     * Field order here must match writeToParcel exactly.
     */
    private Bounds(Parcel in) {
        index = in.readInt();
        label = in.readString();
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
        scale = in.readFloat();
        weight = in.readFloat();
    }

    private Bounds setLeft(float left) {
        this.left = left;
        return this;
    }

    private Bounds setTop(float top) {
        this.top = top;
        return this;
    }

    private Bounds setRight(float right) {
        this.right = right;
        return this;
    }

    private Bounds setBottom(float bottom) {
        this.bottom = bottom;
        return this;
    }

    /**
     * -1 is the marker that toRect and containsPoint use to tell that no rectangle is set.
     */
    private void reset() {
        setIndex(-1);
        setLeft(-1f);
        setTop(-1f);
        setRight(-1f);
        setBottom(-1f);
        setScale(-1f);
        setWeight(-1f);
    }

    /**
     * Subtracting indices gives an ascending order by index when used through compareTo.
     */
    public int compareByIndex(Bounds o) {
        return getIndex() - o.getIndex();
    }

    /**
     * No field is transient, so the Gson round trip copies every value, label included.
     */
    public Bounds copy() {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        return gson.fromJson(gson.toJson(this), getClass());
    }

    public Bounds setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public Bounds setIndex(int newIndex) {
        index = newIndex;
        return this;
    }

    /**
     * A null argument clears the four edges to -1 so toRect returns null; index, scale and weight
     * stay as they were.
     */
    public void setRect(RectF bounds) {
        if (bounds == null) {
            setLeft(-1f);
            setTop(-1f);
            setRight(-1f);
            setBottom(-1f);
        } else {
            setLeft(bounds.left);
            setTop(bounds.top);
            setRight(bounds.right);
            setBottom(bounds.bottom);
        }
    }

    /**
     * 连同缩放因子来判断 point 是否在当前范围内
     *
     * @param x 待检测的点的x
     * @param y 待检测的点的y
     * @return true 在 false 不在
     */
    public boolean containsPoint(float x, float y) {
        // An unset scale counts as 1. The rectangle is inset by (size - size*scale)/2 per side,
        // keeping its centre: width 100 and scale 0.8 give an inset of 10 each side, leaving 80. A
        // scale above 1 gives a negative inset, which enlarges it. An unset rectangle always gives
        // false.
        boolean result = false;
        RectF rect = toRect();
        if (rect != null) {
            float scale = this.scale == -1f ? 1f : this.scale;
            float scaleW = rect.width() - rect.width() * scale;
            float scaleH = rect.height() - rect.height() * scale;
            rect.inset(scaleW / 2f, scaleH / 2f);
            result = rect.contains(x, y);
        }
        return result;
    }

    public RectF toRect() {
        // Only left is checked for the -1 marker; a new RectF is returned each time, so callers
        // may change it.
        return getLeft() == -1f ? null : new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    public Bounds setWeight(float weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Width and height are plain edge differences, so an unset rectangle reports 0.
     */
    public float getWidth() {
        return getRight() - getLeft();
    }

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with anything other than a Bounds throws
        // ClassCastException.
        return this.compareByIndex((Bounds) another);
    }

    public float getHeight() {
        return getBottom() - getTop();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getScale() {
        return scale;
    }

    public float getWeight() {
        return weight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor.
        dest.writeInt(index);
        dest.writeString(label);
        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);
        dest.writeFloat(scale);
        dest.writeFloat(weight);
    }

    public static final Creator<Bounds> CREATOR = new Creator<Bounds>() {
        @Override
        public Bounds createFromParcel(Parcel parcel) {
            return new Bounds(parcel);
        }

        @Override
        public Bounds[] newArray(int i) {
            return new Bounds[i];
        }
    };
}
