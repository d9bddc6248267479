/*
 * Center toggle button of the circle menu that switches its icon between a menu and a close glyph
 * whenever setOpened is called. On Lollipop and newer it plays an animated vector drawable; on
 * older versions it runs a scale animation that shrinks the current drawable, swaps in the static
 * icon matching the open flag, then grows the view back with an overshoot.
 */
package com.ralvalix.circlemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.view.animation.OvershootInterpolator;

public class CircleMenuToggleButton extends CircleMenuBaseButton {

    /**
     * Current open state, read by the scale animation's start listener at the moment it runs
     * rather than when the animator was built.
     */
    private boolean opened;
    /**
     * Built lazily on the first fallback animation and reused by later calls.
     */
    private AnimatorSet animatorSet;

    public CircleMenuToggleButton(Context context, boolean initiallyOpened) {
        super(context);
        opened = initiallyOpened;
        setBackgroundCompat(createStateDrawable(getResources().getColor(R.color.circle_menu_center_button_color_normal), getResources().getColor(R.color.circle_menu_center_button_color_pressed)));
        // Starts on the close icon when created open, otherwise on the menu icon.
        setImageResource(initiallyOpened ? R.drawable.ic_close_vector : R.drawable.ic_menu_vector);
    }

    private void startAnimation() {
        if (animatorSet == null) {
            animatorSet = buildAnimatorSet();
        }
        animatorSet.start();
    }

    private void applyAnimatedIcon(boolean opened) {
        int resId = opened ? R.drawable.ic_menu_animated : R.drawable.ic_close_animated;
        // The cast relies on both animated resources being animated vector drawables; start is
        // called after setImageDrawable so the running animation is what the view shows.
        final AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) ContextCompat.getDrawable(getContext(), resId);
        setImageDrawable(drawable);
        drawable.start();
    }

    private AnimatorSet buildAnimatorSet() {
        AnimatorSet animatorSet = new AnimatorSet();
        // First stage, 50 ms: the drawable is scaled from full size down to 0.2.
        ObjectAnimator upDrawableScaleX = ObjectAnimator.ofFloat(getDrawable(), "scaleX", 1.0f, 0.2f);
        ObjectAnimator upDrawableScaleY = ObjectAnimator.ofFloat(getDrawable(), "scaleY", 1.0f, 0.2f);
        // Second stage, 150 ms: the whole view grows from 0.2 back to full size, chained after the
        // first stage by the play/after calls below.
        ObjectAnimator newDrawableScaleX = ObjectAnimator.ofFloat(this, "scaleX", 0.2f, 1.0f);
        ObjectAnimator newDrawableScaleY = ObjectAnimator.ofFloat(this, "scaleY", 0.2f, 1.0f);

        upDrawableScaleX.setDuration(50);
        upDrawableScaleY.setDuration(50);

        newDrawableScaleX.setDuration(150);
        newDrawableScaleY.setDuration(150);

        newDrawableScaleX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The icon is replaced only when the grow stage begins, so the switch happens
                // while the view is at its smallest.
                setImageResource(opened ? R.drawable.ic_close_vector : R.drawable.ic_menu_vector);
            }
        });

        animatorSet.play(upDrawableScaleX).with(upDrawableScaleY);
        animatorSet.play(newDrawableScaleX).with(newDrawableScaleY).after(upDrawableScaleX);
        // An overshoot tension of 2.0 lets the grow pass beyond 1.0 briefly before settling back
        // at full scale.
        animatorSet.setInterpolator(new OvershootInterpolator(2.0f));

        return animatorSet;
    }

    private boolean supportsVectorAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The flag is stored before animating, so the fallback listener sees the new value when it
     * picks the icon.
     */
    public void setOpened(boolean opened) {
        this.opened = opened;
        if (supportsVectorAnimation()) {
            applyAnimatedIcon(opened);
        } else {
            startAnimation();
        }
    }
}
