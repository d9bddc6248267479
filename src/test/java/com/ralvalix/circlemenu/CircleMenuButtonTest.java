package com.ralvalix.circlemenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CircleMenuButtonTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private static int color(View view) {
        return ((ShapeDrawable) view.getBackground().getCurrent()).getPaint().getColor();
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

    @Test
    public void theToggleButtonShowsItsStateAndAnimatesTheIcon() {
        CircleMenuToggleButton toggle = new CircleMenuToggleButton(activity, false);
        int normal = activity.getResources().getColor(R.color.circle_menu_center_button_color_normal);
        assertEquals(normal, color(toggle));
        toggle.setPressed(true);
        assertEquals(activity.getResources().getColor(R.color.circle_menu_center_button_color_pressed), color(toggle));
        toggle.setOpened(true);
        assertTrue(toggle.getDrawable() instanceof AnimatedVectorDrawable);
    }
}
