package com.jalmevel.android.common.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Util class for views
 */
public class Views {

    private static final String LOG_TAG = "Views";

    /**
     * Reads the input from the textview. If the textview is not initialized empty string is returned.
     */
    public static String readEditText(TextView textView) {
        String result = "";
        if (textView != null) {
            // The text is trimmed, so surrounding whitespace is never returned.
            result = textView.getText().toString().trim();
        }
        return result;
    }

    public static Bitmap getBitmap(Context context, @DrawableRes int resId) {
        // BitmapFactory returns null for resources it cannot decode, such as vector drawables.
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static void setScaledImageResource(ImageView view, int newWidth, int newHeight, Context context, @DrawableRes int resId) {
        Bitmap bitmap = getBitmap(context, resId);
        setScaledImage(view, newWidth, newHeight, bitmap);
    }

    /**
     * Scales and displays a given image
     *
     * @param view      the ImageView to display in
     * @param newWidth  the desired width of the image
     * @param newHeight the desired height of the image
     * @param bitmap    the bitmap to scale
     */

    public static void setScaledImage(ImageView view, int newWidth, int newHeight, Bitmap bitmap) {
        // Filtering is on. The passed bitmap is replaced, not recycled.
        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        view.setImageBitmap(bitmap);
    }

    /**
     * Get the drawable for the requested image resource tinted with the given color.
     *
     * @param context         the context used to load the resources
     * @param imageResId      the drawable resource id
     * @param tintColorResId  the color will be used for the tint
     * @return the requested drawable tinted with the color, or null if it couldn't be loaded
     */
    public static Drawable getTinted
    (Context context, @android.support.annotation.DrawableRes int imageResId, @ColorRes int tintColorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, imageResId);
        if (drawable != null) {
            int resColor = ContextCompat.getColor(context, tintColorResId);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                DrawableCompat.wrap(drawable).setTint(resColor);
            } else {
                //noinspection deprecation
                drawable.setColorFilter(resColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        return drawable;
    }


    /**
     * Get tinted Bitmap
     *
     * @param context       the context used to load the resources
     * @param imageResId    the drawable resource id
     * @param colorResId    the color will be used for the tint
     * @return a mutable copy of the image tinted with the color
     */
    public static Bitmap getTintedBitmap(Context context, @DrawableRes int imageResId, @ColorRes int colorResId) {
        // A mutable ARGB_8888 copy is needed because the Canvas draws into it.
        Bitmap mutableBitmap = Views.getBitmap(context, imageResId).copy(Bitmap.Config.ARGB_8888, true);
        // The top-left pixel becomes the multiply color. Each channel becomes src * mul / 255 +
        // tint, clamped to 255. With a white corner, channel 128 plus tint 64 gives 192.
        int colorToFilter = mutableBitmap.getPixel(0, 0);

        LightingColorFilter lightingFilter = new LightingColorFilter(colorToFilter,
                ContextCompat.getColor(context, colorResId));
        Paint paint = new Paint();
        paint.setColorFilter(lightingFilter);
        Canvas canvas = new Canvas(mutableBitmap);
        // The bitmap is drawn onto itself, so the filter is applied in place.
        canvas.drawBitmap(mutableBitmap, 0, 0, paint);

        return mutableBitmap;
    }

    /**
     * Tints the image with the newColorRes. Pixels having the color specified with originalColorRes
     * and fully transparent pixels are preserved in the result image.
     *
     * The transparency of every tinted pixel is preserved.
     *
     * @param originalColorRes Color that will be preserved in the result image
     * @param newColorRes Color that will be used to tint the image.
     */
    public static Bitmap tintWithColorPreserved(Context context, @DrawableRes int imageResId,
                                                @ColorRes int originalColorRes,
                                                @ColorRes int newColorRes) {

        int originalColor = ContextCompat.getColor(context, originalColorRes);
        int newColor = ContextCompat.getColor(context, newColorRes);
        Bitmap image = Views.getBitmap(context, imageResId);

        Bitmap mutableBitmap = image.copy(Bitmap.Config.ARGB_8888, true);

        final int imageHeight = mutableBitmap.getHeight();
        final int imageWidth = mutableBitmap.getWidth();

        // Holds one int per pixel, so a 1000x1000 image needs 4 MB.
        int[] pixels = new int[imageHeight * imageWidth];
        mutableBitmap.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] != originalColor) && (pixels[i] != Color.TRANSPARENT)) {
                // Takes RGB from newColor and alpha from the pixel. 0x80123456 becomes newColor
                // with alpha 0x80.
                pixels[i] = ColorUtils.setAlphaComponent(newColor, Color.alpha(pixels[i]));
            }

        }

        mutableBitmap.setPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

        return mutableBitmap;

    }

    /**
     * Close the keyboard for the activity specified. Note that in some cases there is no focused current view, so in that case
     * make sure a view is focused
     */
    public static void closeTheKeyboard(Activity activity) {

        if (activity != null) {
            Window window = activity.getWindow();

            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // The decor view's token is used so the call works even with no focused view.
            imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);
        }

    }

    /**
     * Unlike the Activity overload, this has no null check.
     */
    public static void closeTheKeyboard(Window window) {

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager) window.getContext().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(window.getDecorView().getWindowToken(), 0);

    }

    public static void appendInlineImage(Context context, TextView into, @DrawableRes int imageRes) {
        Log.e(LOG_TAG,"appendInlineImage");
        CharSequence origText = into.getText();
        Log.e(LOG_TAG,"appendInlineImage: " + origText);
        SpannableString spannableString = new SpannableString(origText);
        // The image span covers the last existing character, so the text must not be empty. On
        // empty text the start index is -1 and setSpan throws.
        spannableString.setSpan(new ImageSpan(context, imageRes), spannableString.length() - 1, spannableString.length(), 0);
        into.setText(spannableString);
    }
}
