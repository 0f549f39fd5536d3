/*
 * Clickable frame that wraps an inflated TextView and styles it from custom XML attributes: text,
 * colour, size, bold and padding. The frame gets the theme's selectable-item foreground for touch
 * feedback, while the background colour goes on the inner TextView. Pressed, enabled and disabled
 * colours are read once from the background colour state list in init. setEnabled and setPressed
 * re-run setTextViewBackground, so the TextView colour follows the frame's state.
 */
package com.jalmevel.android.common.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalmevel.android.common.R;

public class MaterialButton extends FrameLayout {

    private static final String LOG_TAG = "MaterialButton";

    private static final int DEFAULT_PADDING_HORIZONTAL = 0;
    private static final int DEFAULT_PADDING_VERTICAL = 0;
    private static final int DEFAULT_TEXT_SIZE = 0;
    @ColorRes
    private static final int DEFAULT_TEXT_COLOR = R.color.gray_dark;
    @ColorInt
    private static final int DEFAULT_BACKGROUND_COLOR = 0;

    @ColorInt
    private int backgroundColor;
    private int disabledBackgroundColor;
    private int enabledBackgroundColor;
    private int pressedBackgroundColor;

    private TextView textView;

    public MaterialButton(Context context) {
        super(context);
        init(context, null, 0);
    }

    public MaterialButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public MaterialButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * All three constructors call this, so textView is set once construction ends.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        setClickable(true);
        setRippleEffect(context);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaterialButton, defStyleAttr, 0);

        // Background
        ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.MaterialButton_customBackground);
        if (colorStateList != null) {
            // getColorForState returns the given 0 only when no entry matches, and the zero check
            // later treats that as unset.
            pressedBackgroundColor = colorStateList.getColorForState(new int[]{android.R.attr.state_pressed}, 0);
            enabledBackgroundColor = colorStateList.getColorForState(new int[]{android.R.attr.state_enabled}, 0);
            // A negative attribute id asks for the not-enabled state.
            disabledBackgroundColor = colorStateList.getColorForState(new int[]{-android.R.attr.state_enabled}, 0);
        }
        // For a colour state list, getColor yields its default colour; when the attribute is
        // missing it yields 0.
        backgroundColor = typedArray.getColor(R.styleable.MaterialButton_customBackground, DEFAULT_BACKGROUND_COLOR);
        // Text color
        int textColor = typedArray.getColor(R.styleable.MaterialButton_customTextColor,
                ContextCompat.getColor(context, DEFAULT_TEXT_COLOR));
        // Text size
        float textSize = typedArray.getDimensionPixelSize(R.styleable.MaterialButton_customTextSize, DEFAULT_TEXT_SIZE);
        // Text
        String text = typedArray.getString(R.styleable.MaterialButton_customText);
        // Padding vertical
        int paddingVerticalDimension = typedArray.getDimensionPixelSize(R.styleable.MaterialButton_paddingVertical, DEFAULT_PADDING_VERTICAL);
        // Padding horizontal
        int paddingHorizontalDimension = typedArray.getDimensionPixelSize(R.styleable.MaterialButton_paddingHorizontal, DEFAULT_PADDING_HORIZONTAL);
        // Is shadow (read but not applied)
        typedArray.getBoolean(R.styleable.MaterialButton_shadow, false);
        // Is bold
        boolean isBold = typedArray.getBoolean(R.styleable.MaterialButton_bold, false);

        Log.v(LOG_TAG, "textColor: " + textColor + ", textSizeDimension: " + textSize + ", text: " + text +
           ", paddingVerticalDimension: " + paddingVerticalDimension + ", isBold: " + isBold);

        // Every attribute is read before the array is recycled; it must not be touched afterwards.
        typedArray.recycle();

        // Inflate the XML for the widget and get a reference to the TextView
        View rootView = inflate(context, R.layout.material_button, this);
        // Set up the text view
        textView = (TextView) rootView.findViewById(R.id.material_button_text_view);

        if (textSize != 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // Horizontal padding is applied only together with a non-zero vertical padding; when
        // vertical padding is 0, the layout's padding stays.
        if (paddingVerticalDimension != 0) {
            textView.setPadding(paddingHorizontalDimension, paddingVerticalDimension,
                                paddingHorizontalDimension, paddingVerticalDimension);
        }
        setText(text);
        textView.setTextColor(textColor);
        if (isBold) {
            // A null typeface with BOLD picks the default family in bold.
            textView.setTypeface(null, Typeface.BOLD);
        }

        // Called last, so the state colours read above are already in place.
        setTextViewBackground();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setTextViewBackground();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setTextViewBackground();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setText(@StringRes int resId) {
        textView.setText(resId);
    }

    private void setTextViewBackground() {
        // Pressed beats enabled, which beats disabled. For example, a pressed, enabled button with
        // no pressed colour falls through to the enabled colour, or to backgroundColor if that is
        // 0 too.
        int colorToSet = backgroundColor;
        if (isPressed() && pressedBackgroundColor != DEFAULT_BACKGROUND_COLOR) {
            colorToSet = pressedBackgroundColor;
        } else if (isEnabled() && enabledBackgroundColor != DEFAULT_BACKGROUND_COLOR) {
            colorToSet = enabledBackgroundColor;
        } else if (!isEnabled() && disabledBackgroundColor != DEFAULT_BACKGROUND_COLOR) {
            colorToSet = disabledBackgroundColor;
        }
        textView.setBackgroundColor(colorToSet);
    }

    private void setRippleEffect(Context context) {
        // Resolves the theme's selectableItemBackground attribute to a drawable, which gives the
        // touch highlight drawn over the children.
        TypedArray typedArray = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        setForeground(typedArray.getDrawable(0));
        typedArray.recycle();
    }
}
