/*
 * Turns dates into user-facing text and reads them back with the device's own medium date format.
 * parseDate and formatDate build the same formatter, so their output and input match. The two
 * expiry helpers share getDateTextHtml, which builds an HTML string with a font color and turns it
 * into a Spanned for a TextView.
 */
package com.jalmevel.android.common.localization;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.jalmevel.android.common.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as shown to the user. Wire dates go through W3CDateFormat instead.
 */
public class TimeUtil {

    /**
     * Reads a date written by formatDate, in the device's medium date format.
     */
    public static Date parseDate(Context context, String date) throws ParseException {
        return android.text.format.DateFormat.getMediumDateFormat(context).parse(date);
    }

    /**
     * The date in the device's medium date format, without the time; its year is whole, so the
     * date reads back with its century.
     */
    public static String formatDate(Context context, Date date) {
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date);
    }

    /**
     * The date and time as "yyyy-MM-dd HH:mm:ss", e.g. "2024-05-01 10:00:00".
     */
    public static String formatDateTimeSQLStyle(Date date) {
        // A new formatter is built for each call, so no SimpleDateFormat instance is shared
        // between threads. Locale.US keeps the digits and separators fixed whatever the device
        // locale is, and the time is given in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * "Expires on" and the date in the given color. A null date (no end) gives the "unlimited"
     * text in that color.
     */
    public static Spanned getExpirationTimeTextHtml(Context context, Date expiration, @ColorRes int colorResId) {
        return getDateTextHtml(context, R.string.expires_on, expiration, colorResId);
    }

    /**
     * "Valid until" and the date in the given color. A null date (no end) gives the "unlimited"
     * text in that color.
     */
    public static Spanned getVoucherValidityTextHtml(Context context, Date validTo, @ColorRes int colorResId) {
        return getDateTextHtml(context, R.string.valid_until, validTo, colorResId);
    }

    private static Spanned getDateTextHtml(Context context, @StringRes int textResId, Date date, @ColorRes int colorResId) {
        // getColor returns ARGB, and masking with 0xFFFFFF drops the alpha byte so that exactly
        // six hex digits remain; 0xFF336699 gives "#336699". %06X pads with leading zeros, so
        // 0xFF0000FF gives "#0000FF".
        String color = String.format("#%06X", ContextCompat.getColor(context, colorResId) & 0xFFFFFF);
        String html;
        if (date == null) {
            html = colored(context.getString(R.string.unlimited), color);
        } else {
            // Only the formatted date is colored and passed as the format argument; the rest of
            // the string resource stays uncolored. The resource text itself is not escaped before
            // Html.fromHtml reads it.
            html = context.getString(textResId, colored(formatDate(context, date), color));
        }
        return Html.fromHtml(html);
    }

    private static String colored(String text, String color) {
        // htmlEncode escapes <, >, & and quotes in the text, so a label containing them shows
        // literally instead of being read as markup. The color is inserted as is.
        return "<font color=\"" + color + "\">" + TextUtils.htmlEncode(text) + "</font>";
    }
}
