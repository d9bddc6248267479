package com.rentevio.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * A popup of the given content size with an arrow on one side, pointing at its anchor.
 */
public class BubblePopup {
    private final View content;
    private final int width;
    private final int height;
    private final int arrowHeight;
    private ArrowPosition arrowPosition = ArrowPosition.TOP;
    private PopupWindow window;

    public BubblePopup(View content, int width, int height) {
        this.content = content;
        this.width = width;
        this.height = height;
        this.arrowHeight = Math.round(12 * content.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the window; call it before the setters.
     */
    public void prepare() {
        Context context = content.getContext();
        FrameLayout frame = new FrameLayout(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path arrow = new Path();

            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                float mid = getWidth() / 2f;
                float edge = arrowPosition == ArrowPosition.TOP ? arrowHeight : getHeight() - arrowHeight;
                float tip = arrowPosition == ArrowPosition.TOP ? 0 : getHeight();
                arrow.reset();
                arrow.moveTo(mid - arrowHeight, edge);
                arrow.lineTo(mid, tip);
                arrow.lineTo(mid + arrowHeight, edge);
                arrow.close();
                paint.setColor(Color.WHITE);
                canvas.drawPath(arrow, paint);
            }
        };
        frame.setWillNotDraw(false);
        frame.addView(content, new FrameLayout.LayoutParams(width, height));
        window = new PopupWindow(frame, width, height + arrowHeight);
        window.setOutsideTouchable(true);
        setArrowPosition(arrowPosition);
    }

    public void setWindowType(int type) {
        window.setWindowLayoutType(type);
    }

    public void setBackgroundResource(int resId) {
        content.setBackgroundResource(resId);
    }

    public void setArrowPosition(ArrowPosition position) {
        arrowPosition = position;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();
        params.topMargin = position == ArrowPosition.TOP ? arrowHeight : 0;
        content.setLayoutParams(params);
    }

    public int getArrowHeight() {
        return arrowHeight;
    }

    public void show(View anchor, int xOff, int yOff) {
        window.showAsDropDown(anchor, xOff, yOff);
    }

    public void dismiss() {
        window.dismiss();
    }

    public enum ArrowPosition {
        TOP, BOTTOM
    }

    public interface InnerOuterOnDismissListener {
        void onDismiss();
    }
}
