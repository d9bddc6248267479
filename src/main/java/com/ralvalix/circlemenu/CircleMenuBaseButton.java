/*
 * Round, fixed-size image button base for the circle menu, giving subclasses a pressed/normal oval
 * background builder and a version-aware way to set that background. Subclasses call
 * createStateDrawable with their two colors and hand the result to setBackgroundCompat, while
 * onMeasure keeps every button a square of one dimension-resource size.
 */
package com.ralvalix.circlemenu;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.StateSet;

class CircleMenuBaseButton extends AppCompatImageButton {
    /**
     * Side length in pixels, read once from the dimension resource and used for both measured
     * width and height.
     */
    private int buttonSize;

    public CircleMenuBaseButton(Context context) {
        this(context, null);
    }

    public CircleMenuBaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.buttonSize = (int) getResources().getDimension(R.dimen.circle_menu_button_size);
    }

    private Drawable createOvalDrawable(int color) {
        ShapeDrawable oval = new ShapeDrawable(new OvalShape());
        Paint paint = oval.getPaint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        return oval;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so the pressed entry must come
     * before the others; the disabled and wildcard entries both use the normal color.
     */
    StateListDrawable createStateDrawable(int colorNormal, int colorPressed) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(colorPressed));
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(colorNormal));
        stateListDrawable.addState(StateSet.WILD_CARD, createOvalDrawable(colorNormal));
        return stateListDrawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent still runs its measurement pass, but its result is then overridden so the
        // button ignores the parent's specs and is always buttonSize square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(buttonSize, buttonSize);
    }

    void setBackgroundCompat(Drawable drawable) {
        // setBackground exists from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable, which does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }
}
