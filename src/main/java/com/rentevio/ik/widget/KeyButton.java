package com.rentevio.ik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.rentevio.ik.R;

/**
 * A button that stands for a key of the PC, with its modifier keys, set from the layout.
 */
public class KeyButton extends AppCompatButton {
    private final int keyCode;
    private final boolean shift;
    private final boolean ctrl;
    private final boolean alt;

    public KeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An attribute the layout leaves out reads as keyCode 0 or a false modifier.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.KeyButton);
        keyCode = a.getInt(R.styleable.KeyButton_keyCode, 0);
        shift = a.getBoolean(R.styleable.KeyButton_shift, false);
        ctrl = a.getBoolean(R.styleable.KeyButton_ctrl, false);
        alt = a.getBoolean(R.styleable.KeyButton_alt, false);
        // All values are read before recycling, since a recycled TypedArray must not be used.
        a.recycle();
    }

    public int getKeyCode() {
        return keyCode;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public boolean isAlt() {
        return alt;
    }
}
