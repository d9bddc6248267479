package com.ralvalix.circlemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CircleMenuButtonTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * The background is a state list, and getCurrent gives the drawable for the present state, so
     * pressing changes what this reads. Each state's drawable must be a ShapeDrawable, or the cast
     * throws.
     */
    private static int color(View view) {
        return ((ShapeDrawable) view.getBackground().getCurrent()).getPaint().getColor();
    }

    /** Whether the icon, drawn at 24 px, covers a point of the X's diagonal that lies between the menu's bars. */
    private static boolean drawsTheX(Drawable icon) {
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 24, 24);
        icon.draw(new Canvas(bitmap));
        // Only alpha is tested, so any colour counts as drawn and a fully transparent pixel counts
        // as not drawn.
        return Color.alpha(bitmap.getPixel(9, 9)) != 0;
    }

    @Test
    public void aButtonTakesItsColoursFromItsAttributesAndShowsThePressedOne() {
        CircleMenuButton button = new CircleMenuButton(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.colorNormal, "#FF112233")
                .addAttribute(R.attr.colorPressed, "#FF445566")
                .addAttribute(R.attr.hintText, "Share")
                .build());
        assertEquals("Share", button.getHintText());
        assertEquals(0xFF112233, color(button));
        button.setPressed(true);
        assertEquals(0xFF445566, color(button));
    }

    /**
     * Native graphics make the icon really rasterise into the bitmap, which drawsTheX reads pixel
     * by pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theToggleButtonShowsItsStateAndAnimatesTheIcon() {
        CircleMenuToggleButton toggle = new CircleMenuToggleButton(activity, false);
        int normal = activity.getResources().getColor(R.color.circle_menu_center_button_color_normal);
        assertEquals(normal, color(toggle));
        toggle.setPressed(true);
        assertEquals(activity.getResources().getColor(R.color.circle_menu_center_button_color_pressed), color(toggle));
        assertFalse(drawsTheX(toggle.getDrawable()));
        toggle.setOpened(true);
        // Opening puts an animated drawable in place of the still icon.
        assertTrue(toggle.getDrawable() instanceof AnimatedVectorDrawable);
        // 300 ms of looper time must cover the whole animation, because the check below reads its
        // final frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(drawsTheX(toggle.getDrawable()));
        toggle.setOpened(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(drawsTheX(toggle.getDrawable()));
    }
}
