package com.rentevio.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A frame the user drags: it reports the new position of its window to its listener, which moves
 * the window. A tap still reaches the views inside.
 */
public class FloatFrameLayout extends FrameLayout {
    private OnUpdateViewPositionListener listener;
    private final int touchSlop;
    private float downX, downY;
    private int startX, startY;
    private boolean dragging;

    public FloatFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnUpdateViewPositionListener(OnUpdateViewPositionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                ViewGroup.LayoutParams params = getRootView().getLayoutParams();
                if (params instanceof WindowManager.LayoutParams) {
                    startX = ((WindowManager.LayoutParams) params).x;
                    startY = ((WindowManager.LayoutParams) params).y;
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging && listener != null) {
                    listener.onUpdateViewPosition(this, startX + Math.round(dx), startY + Math.round(dy));
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    public interface OnUpdateViewPositionListener {
        void onUpdateViewPosition(android.view.View v, int x, int y);
    }
}
