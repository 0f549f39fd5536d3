/*
 * Static view and screen helpers. getImageSizes combines the device type and the density into a
 * download width for every ImageSize, and the rest wrap compat APIs for drawables, backgrounds,
 * HTML text and dp conversion.
 */
package com.jalmevel.android.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.jalmevel.android.common.model.Density;
import com.jalmevel.android.common.model.DeviceType;
import com.jalmevel.android.common.model.ImageSize;
import com.jalmevel.android.common.model.SupportedImageWidth;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers for views and screen sizes.
 */
public class Gui {

    /**
     * The image width to download for each app image size on this device, chosen by the device
     * type (from the smallest screen width) and the screen density.
     */
    public static Map<ImageSize, SupportedImageWidth> getImageSizes(Context context) {
        // smallestScreenWidthDp is the smaller of the two screen dimensions, so the device type
        // stays the same in portrait and in landscape.
        DeviceType deviceType = DeviceType.getByWidth(context.getResources().getConfiguration().smallestScreenWidthDp);
        Density density = Density.getCurrent(context);
        Map<ImageSize, SupportedImageWidth> result = new HashMap<>();
        // Every ImageSize constant gets an entry, so the map never lacks a key.
        for (ImageSize imageSize : ImageSize.values()) {
            result.put(imageSize, imageSize.getWidth(deviceType, density));
        }
        return result;
    }

    /**
     * Loads a drawable resource, vector drawables included, on every API level.
     */
    public static Drawable getDrawableVectorCompat(Context context, @DrawableRes int drawableResId) {
        // AppCompatResources inflates vector drawables even on API levels without native vector
        // support.
        return AppCompatResources.getDrawable(context, drawableResId);
    }

    public static void setBackground(View view, Drawable background) {
        // ViewCompat picks the background setter that matches the running API level.
        ViewCompat.setBackground(view, background);
    }

    /**
     * The trimmed text of the view; "" for a null view.
     */
    public static String getText(TextView textView) {
        return Views.readEditText(textView);
    }

    /**
     * Shows the HTML text (e.g. with &lt;small&gt; or &lt;font&gt; tags) in the view.
     */
    public static void setHtml(TextView textView, String html) {
        // The text is parsed as markup, so a literal "<" or "&" in it must be encoded beforehand,
        // as TimeUtil does with htmlEncode.
        textView.setText(Html.fromHtml(html));
    }

    /**
     * The number of pixels that the dp value takes on this screen.
     */
    public static float pxFromDp(Context context, int dp) {
        // density is 1.0 at 160 dpi, so 16 dp at density 2.0 gives 32.0 px. The result is not
        // rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
