/*
 * Exercises the app's custom views under Robolectric with native graphics, so drawables really
 * paint into bitmaps and their colours can be read back. Each test builds an AttributeSet by hand,
 * constructs the view with it, and checks what the view applied: text, colours, paddings,
 * typeface, compound drawables, tints and check state. Two helpers reduce a drawable, or a
 * TextView's background, to a single ARGB int, which is how tint and state results are compared.
 */
package com.jalmevel.android.common.view.custom;

import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalmevel.android.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    /**
     * The test application, set before each test, used both to construct views and to resolve
     * colours and strings for the expected values.
     */
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the bounds before drawing, since a drawable with empty bounds paints nothing, then
     * reads the centre pixel at (2,2), so a solid or tinted drawable comes back as one ARGB int.
     */
    private static int colorDrawnBy(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 4, 4);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    /**
     * The cast throws ClassCastException if the background is anything but a ColorDrawable, so
     * every use also checks that a plain colour was set.
     */
    private static int backgroundOf(TextView view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void materialButtonShowsItsAttributesAndItsBackgroundFollowsThePressedState() {
        // a framework color state list with a pressed entry before its default
        int states = context.getResources().getIdentifier("search_url_text", "color", "android");
        // Resolved separately from the button, so the test can compare the button's background
        // with the list's own pressed and default colours.
        ColorStateList list = context.getResources().getColorStateList(states, null);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customText, "Pay")
                .addAttribute(R.attr.customTextColor, "#FF112233")
                .addAttribute(R.attr.customTextSize, "20px")
                .addAttribute(R.attr.paddingVertical, "6px")
                .addAttribute(R.attr.paddingHorizontal, "10px")
                .addAttribute(R.attr.bold, "true")
                .addAttribute(R.attr.customBackground, "@android:color/search_url_text")
                .build();

        MaterialButton button = new MaterialButton(context, attrs);
        TextView text = (TextView) button.findViewById(R.id.material_button_text_view);

        assertEquals("Pay", text.getText().toString());
        assertEquals(0xFF112233, text.getCurrentTextColor());
        assertEquals(20f, text.getTextSize(), 0f);
        assertEquals(10, text.getPaddingLeft());
        assertEquals(6, text.getPaddingTop());
        assertTrue(text.getTypeface().isBold());
        assertTrue(button.isClickable());
        // getColorForState takes the first entry whose states all match, so a state set with only
        // enabled skips the pressed entry and yields the default, while pressed yields the pressed
        // colour.
        int enabled = list.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int pressed = list.getColorForState(new int[] {android.R.attr.state_pressed}, 0);
        // If the two colours were equal, the pressed-state checks below would pass whatever the
        // button did.
        assertTrue(enabled != pressed);
        // The inner text view's background must follow the button's pressed state both ways, back
        // to the default colour when released.
        assertEquals(enabled, backgroundOf(text));
        button.setPressed(true);
        assertEquals(pressed, backgroundOf(text));
        button.setPressed(false);
        assertEquals(enabled, backgroundOf(text));

        // setText with a resource id must reach the same inner text view that the customText
        // attribute filled.
        button.setText(R.string.app_name);
        assertEquals(context.getString(R.string.app_name), text.getText().toString());
    }

    @Test
    public void materialButtonWithoutAttributesKeepsTheLayoutAndAPlainDisabledColor() {
        MaterialButton plain = new MaterialButton(context);
        TextView text = (TextView) plain.findViewById(R.id.material_button_text_view);
        // Without attributes the text colour falls back to gray_dark; a null typeface counts as
        // not bold.
        assertEquals(ContextCompat.getColor(context, R.color.gray_dark), text.getCurrentTextColor());
        assertFalse(text.getTypeface() != null && text.getTypeface().isBold());

        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customBackground, "#FF00FF00")
                .build();
        MaterialButton green = new MaterialButton(context, attrs);
        TextView greenText = (TextView) green.findViewById(R.id.material_button_text_view);
        // Disabling a button whose customBackground is a plain colour rather than a state list
        // leaves that colour in place, and with no padding attributes its paddings match the plain
        // button's.
        green.setEnabled(false);
        assertEquals(0xFF00FF00, backgroundOf(greenText));
        assertEquals(text.getPaddingTop(), greenText.getPaddingTop());
    }

    @Test
    public void tintableTextViewTintsItsStartDrawable() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawableStart, "@android:color/black")
                .addAttribute(R.attr.drawableTint, "#FF00FF00")
                .build();

        // Compound drawables come back in left, top, right, bottom order; in the default
        // left-to-right layout drawableStart lands at index 0.
        Drawable[] drawables = new TintableTextView(context, attrs).getCompoundDrawables();

        // The black drawable must paint the tint colour, which shows the tint replaced its own
        // colour.
        assertEquals(0xFF00FF00, colorDrawnBy(drawables[0]));
        assertNull(drawables[1]);
        assertNull(drawables[2]);
    }

    @Test
    @Config(qualifiers = "ar")
    public void tintableTextViewPutsTheEndDrawableLeftInRtlAndKeepsStandardOnes() {
        // Arabic gives a right-to-left configuration; without drawableTint the tint is primary_dark
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drawableEnd, "@android:color/black")
                .addAttribute(android.R.attr.drawableTop, "@android:color/white")
                .build();

        // With the ar qualifier drawableEnd lands at index 0, on the left, and the standard
        // drawableTop stays at index 1; both get the primary_dark fallback tint.
        Drawable[] drawables = new TintableTextView(context, attrs).getCompoundDrawables();

        int primaryDark = ContextCompat.getColor(context, R.color.primary_dark);
        assertEquals(primaryDark, colorDrawnBy(drawables[0]));
        assertEquals(primaryDark, colorDrawnBy(drawables[1]));
        assertNull(drawables[2]);
    }

    @Test
    public void toggleableRadioButtonUnchecksOnASecondTapInItsGroupAndTintsItsBackground() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.background, "@android:color/white")
                .addAttribute(R.attr.tintColor, "#FFFF0000")
                .build();
        RadioGroup group = new RadioGroup(context);
        ToggleableRadioButton button = new ToggleableRadioButton(context, attrs);
        group.addView(button);

        // The first click checks it as any radio button does; the second, which a plain
        // RadioButton ignores, must uncheck it and leave the group with no checked id, which is
        // -1.
        button.performClick();
        assertTrue(button.isChecked());
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals(-1, group.getCheckedRadioButtonId());
        // A red tintColor over the white background must make the centre pixel pure red.
        assertEquals(0xFFFF0000, colorDrawnBy(button.getBackground()));

        // outside a group a second tap leaves it checked
        ToggleableRadioButton alone = new ToggleableRadioButton(context, attrs);
        alone.performClick();
        alone.performClick();
        assertTrue(alone.isChecked());
    }
}
