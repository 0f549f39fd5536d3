/*
 * Static Android helpers for three jobs: logging long strings in pieces, reading the current
 * locale, and finding the layout direction. The two direction checks both go through
 * getLayoutDirection, which falls back to getLocale on older platforms.
 */
package com.jalmevel.android.common.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.Locale;

public class App {

    public static final int LAYOUT_DIRECTION_LTR = 0;
    public static final int LAYOUT_DIRECTION_RTL = 1;

    public static final int MAX_CHARS_PER_PRINT = 4096;

    public static void print(String s, int logLevel, String logTag)
    {
        // Logs at most 4096 characters per call, so a 9000-character string is logged as pieces of
        // 4096, 4096 and 808 characters, and an empty string logs nothing.
        for(int i = 0; i < s.length(); i += MAX_CHARS_PER_PRINT)
            Log.println(logLevel, logTag, s.substring(i, Math.min(s.length(), i + MAX_CHARS_PER_PRINT)));
    }

    /**
     * Use this instead of Configuration.locale, because it is deprecated from API 24
     **/
    public static Locale getLocale(Context context) {

        // From API 24, the first entry of the locale list is taken as the current locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static boolean isLeftToRightDirection(Context context) {
        return getLayoutDirection(context) == LAYOUT_DIRECTION_LTR;
    }

    public static boolean isRTL(Context context) {
        return getLayoutDirection(context) == LAYOUT_DIRECTION_RTL;
    }

    public static int getLayoutDirection(Context context) {

        boolean isRTL = false;

        // From API 17, the configuration reports the layout direction directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRTL = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        } else {
            // On older platforms, the direction is judged from the first character of the locale's
            // display name; any directionality other than the two right-to-left classes leaves it
            // LTR.
            final int directionality = Character.getDirectionality(App.getLocale(context).getDisplayName().charAt(0));
            switch (directionality) {
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    isRTL = true;
                    break;
            }
        }

        // Returns this class's own constants, not View's values.
        return isRTL ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR;
    }

}
