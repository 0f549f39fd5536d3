/*
 * Converts between Date and the text form of W3C-DTF used on the wire. format renders the local
 * time with a fresh SimpleDateFormat and appends the zone offset it computes itself. parse matches
 * the text against one nested regex, picks the time zone from the zone group, then fills a
 * non-lenient Calendar field by field, with defaults for the parts the text leaves out.
 */
package com.jalmevel.android.common.localization;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates in the W3C date and time format (W3C-DTF, a profile of ISO 8601), the form the server
 * reads and writes.
 * <p>
 * format always writes the complete form with milliseconds and the offset of the default time
 * zone, e.g. "2024-05-01T10:00:00.000+02:00". parse reads every W3C-DTF granularity: "2024",
 * "2024-05", "2024-05-01", "2024-05-01T10:00+02:00", "2024-05-01T10:00:00Z" and
 * "2024-05-01T10:00:00.5+02:00" (any number of fraction digits). Text without a zone designator is
 * read in the default time zone.
 */
public class W3CDateFormat {

    /**
     * The groups are 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction and 8 zone.
     * The nesting means each part needs all the earlier ones: a day needs a month, and a time
     * needs a day plus both hour and minute. The zone may only follow a time, and it is accepted
     * with or without the colon, as in "+02:00" or "+0200".
     */
    private static final Pattern W3C_DTF = Pattern.compile(
            "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})" +
                    "(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?" +
                    "(Z|[+-]\\d{2}:?\\d{2})?)?)?)?");

    /**
     * This locale is used by the date formatter, by the offset String.format and by the parse
     * calendar.
     */
    private Locale locale;

    public W3CDateFormat() {
        this(Locale.getDefault());
    }

    public W3CDateFormat(Locale locale) {
        this.locale = locale;
    }

    public String format(Date date) {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        // getOffset includes daylight saving at that instant. For example, 7200000 ms becomes 120
        // minutes and gives "+02:00", while -330 minutes gives "-05:30".
        int offsetMinutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
        String zone;
        if (offsetMinutes == 0) {
            zone = "Z";
        } else {
            int absoluteOffset = Math.abs(offsetMinutes);
            zone = String.format(locale, "%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                    absoluteOffset / 60, absoluteOffset % 60);
        }
        return dateTimeFormat.format(date) + zone;
    }

    /**
     * Throws ParseException for text that is not W3C-DTF, including out of range fields such as
     * month 13.
     */
    public Date parse(String text) throws ParseException {
        // matches() needs the whole text to fit, so trailing characters such as "2024-05-01x" are
        // rejected.
        Matcher matcher = W3C_DTF.matcher(text);
        if (!matcher.matches()) {
            throw new ParseException("Not a W3C date: " + text, 0);
        }
        String zone = matcher.group(8);
        TimeZone timeZone;
        if (zone == null) {
            timeZone = TimeZone.getDefault();
        } else if (zone.equals("Z")) {
            timeZone = TimeZone.getTimeZone("UTC");
        } else {
            // Dropping the colon makes both forms "+0200"; substring(0, 3) is "+02" and
            // substring(3) is "00", which gives the zone ID "GMT+02:00".
            String digits = zone.replace(":", "");
            timeZone = TimeZone.getTimeZone("GMT" + digits.substring(0, 3) + ":" + digits.substring(3));
        }

        Calendar calendar = new GregorianCalendar(timeZone, locale);
        // clear() drops the current time, so the parts the text leaves out do not inherit today's
        // values. Non-lenient mode makes an out-of-range field such as month 13 fail at getTime
        // instead of rolling over into the next year.
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
        // Calendar months count from 0. Missing parts default to January, the 1st and midnight, so
        // "2024" reads as 2024-01-01T00:00:00.000 in the chosen zone.
        calendar.set(Calendar.MONTH, toInt(matcher.group(2), 1) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, toInt(matcher.group(3), 1));
        calendar.set(Calendar.HOUR_OF_DAY, toInt(matcher.group(4), 0));
        calendar.set(Calendar.MINUTE, toInt(matcher.group(5), 0));
        calendar.set(Calendar.SECOND, toInt(matcher.group(6), 0));
        String fraction = matcher.group(7);
        // Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
        calendar.set(Calendar.MILLISECOND,
                fraction == null ? 0 : Integer.parseInt((fraction + "00").substring(0, 3)));
        try {
            return calendar.getTime();
        } catch (IllegalArgumentException e) {
            throw new ParseException("Not a valid date: " + text, 0);
        }
    }

    private static int toInt(String digits, int defaultValue) {
        // Java's \d matches only ASCII digits, and every group holds at most four digits, so
        // parseInt cannot fail on text the regex accepted.
        return digits == null ? defaultValue : Integer.parseInt(digits);
    }
}
