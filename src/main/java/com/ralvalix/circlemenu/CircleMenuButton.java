/*
 * Menu item button inflated from XML that reads its normal and pressed colors, hint text and icon
 * from styled attributes. The colors become the oval state background from the base class, and the
 * normal color and hint stay readable through getters.
 */
package com.ralvalix.circlemenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

public class CircleMenuButton extends CircleMenuBaseButton {
    private int colorNormal;
    private String hintText;

    public CircleMenuButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Each color falls back to a library color resource when the attribute is absent; hintText
        // stays null if not set.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.CircleMenuButton, 0, 0);
        colorNormal = typedArray.getColor(R.styleable.CircleMenuButton_colorNormal, getResources().getColor(R.color.circle_menu_button_color_normal));
        int colorPressed = typedArray.getColor(R.styleable.CircleMenuButton_colorPressed, getResources().getColor(R.color.circle_menu_button_color_pressed));
        hintText = typedArray.getString(R.styleable.CircleMenuButton_hintText);
        int iconId = typedArray.getResourceId(R.styleable.CircleMenuButton_icon, 0);

        // All values are read into locals first, because the TypedArray must not be used after
        // recycle.
        typedArray.recycle();

        setBackgroundCompat(createStateDrawable(colorNormal, colorPressed));

        // A resource id of 0 means no icon was given; a transparent ColorDrawable then leaves the
        // button face empty over its colored oval.
        if (iconId != 0) {
            setImageResource(iconId);
        } else {
            setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    int getColorNormal() {
        return colorNormal;
    }

    public String getHintText() {
        return hintText;
    }
}
