/*
 * Radio button that can be unchecked by clicking it again, and whose background drawable is
 * colour-filtered with a tint from XML. When its direct parent is a RadioGroup, toggling a checked
 * button clears the whole group's selection. A checked button outside a RadioGroup stays checked.
 */
package com.jalmevel.android.common.view.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.jalmevel.android.common.R;

public class ToggleableRadioButton extends AppCompatRadioButton {

    private int tint;

    public ToggleableRadioButton(Context context) {
        super(context);
    }

    public ToggleableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
        setBackgroundTint();
    }

    public ToggleableRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
        setBackgroundTint();
    }

    @Override
    public void toggle() {
        // Replaces the base RadioButton behaviour, which only ever checks the button.
        if (isChecked()) {
            if (getParent() instanceof RadioGroup) {
                ((RadioGroup) getParent()).clearCheck();
            }
        } else {
            setChecked(true);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleableRadioButton, defStyleAttr, 0);
        // Defaults to primary_dark when tintColor is not set.
        tint = typedArray.getColor(R.styleable.ToggleableRadioButton_tintColor, ContextCompat.getColor(context, R.color.primary_dark));
        typedArray.recycle();
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToggleableRadioButton, defStyleAttr, defStyleRes);
        tint = typedArray.getColor(R.styleable.ToggleableRadioButton_tintColor, ContextCompat.getColor(context, R.color.primary_dark));
        typedArray.recycle();
    }

    private void setBackgroundTint() {
        Drawable background = getBackground();
        if (background != null) {
            // SRC_ATOP recolours the background's visible pixels with the tint; with no background
            // there is nothing to filter.
            background.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
