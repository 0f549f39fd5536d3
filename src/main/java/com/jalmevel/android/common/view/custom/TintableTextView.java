/*
 * Text view that loads compound drawables from its own start, top, end and bottom attributes and
 * tints each with one colour. init reads the tint as a colour state list or a plain colour. It
 * loads any drawable resource ids through AppCompatDrawableManager and otherwise keeps drawables
 * the base view already set. Start and end are mapped to left and right by layout direction before
 * applyTint wraps each drawable and sets its tint. The one-argument constructor does not call
 * init, so it reads no attributes and applies no tint.
 */
package com.jalmevel.android.common.view.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.jalmevel.android.common.R;
import com.jalmevel.android.common.util.App;

public class TintableTextView extends AppCompatTextView {

    private static final String LOG_TAG = "TintableTextView";

    @ColorRes
    private static final int DEFAULT_VALUE_NOT_DEFINED = R.color.primary_dark;

    /**
     * Indices into the array from getCompoundDrawables, which is ordered left, top, right, bottom.
     */
    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_TOP = 1;
    private static final int DRAWABLE_RIGHT = 2;
    private static final int DRAWABLE_BOTTOM = 3;

    private ColorStateList tintColorStateList;
    @ColorInt
    private int tint;

    public TintableTextView(Context context) {
        super(context);
    }

    public TintableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintableTextView, defStyleAttr, 0);
        // Null when drawableTint is missing; applyTint then uses the plain tint colour instead.
        tintColorStateList = typedArray.getColorStateList(R.styleable.TintableTextView_drawableTint);
        tint = typedArray.getColor(R.styleable.TintableTextView_drawableTint,
                ContextCompat.getColor(context, DEFAULT_VALUE_NOT_DEFINED));
        int drawableStartResourceId = typedArray.getResourceId(R.styleable.TintableTextView_drawableStart, 0);
        int drawableTopResourceId = typedArray.getResourceId(R.styleable.TintableTextView_drawableTop, 0);
        int drawableEndResourceId = typedArray.getResourceId(R.styleable.TintableTextView_drawableEnd, 0);
        int drawableBottomResourceId = typedArray.getResourceId(R.styleable.TintableTextView_drawableBottom, 0);

        typedArray.recycle();

        // Drawables the base class already set from standard attributes, used for any side without
        // a custom resource id.
        Drawable[] drawables = getCompoundDrawables();

        AppCompatDrawableManager appCompatDrawableManager = AppCompatDrawableManager.get();

        // Resource id 0 means the attribute is absent. For example, with only drawableTop set, the
        // start drawable is taken from drawables[0].
        Drawable drawableStart = drawableStartResourceId != 0 ? appCompatDrawableManager.getDrawable(getContext(),
                                                                                                     drawableStartResourceId) : drawables[DRAWABLE_LEFT];
        Drawable drawableTop = drawableTopResourceId != 0 ? appCompatDrawableManager.getDrawable(getContext(), drawableTopResourceId) : drawables[DRAWABLE_TOP];
        Drawable drawableEnd = drawableEndResourceId != 0 ? appCompatDrawableManager.getDrawable(getContext(), drawableEndResourceId) : drawables[DRAWABLE_RIGHT];
        Drawable drawableBottom = drawableBottomResourceId != 0 ? appCompatDrawableManager.getDrawable(getContext(),
                                                                                                      drawableBottomResourceId) : drawables[DRAWABLE_BOTTOM];

        // In RTL the start side is on the right, so a start icon in an RTL layout lands in the
        // right slot.
        boolean layoutIsRTL = App.getLayoutDirection(context) == View.LAYOUT_DIRECTION_RTL;

        Drawable drawableRight = (layoutIsRTL) ? drawableStart : drawableEnd;
        Drawable drawableLeft = (layoutIsRTL) ? drawableEnd : drawableStart;

        // Intrinsic bounds size each drawable to its own width and height; null sides stay empty.
        setCompoundDrawablesWithIntrinsicBounds(applyTint(drawableLeft),
                                                applyTint(drawableTop),
                                                applyTint(drawableRight),
                                                applyTint(drawableBottom));
    }

    /**
     * Returns null for null input. Otherwise it returns the wrapped drawable, which may differ
     * from the argument, so callers must use the return value.
     */
    private Drawable applyTint(Drawable drawable) {
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            // A state list takes precedence, so the tint can change with the view's state.
            if (tintColorStateList != null) {
                DrawableCompat.setTintList(drawable, tintColorStateList);
            } else {
                DrawableCompat.setTint(drawable, tint);
            }

            // SRC_ATOP paints the tint only over the drawable's opaque pixels, keeping its shape
            // and alpha.
            DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_ATOP);
        }

        return drawable;
    }
}
