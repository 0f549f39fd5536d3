/*
 * Checks that W3CDateFormat reads timestamps with a numeric offset or "Z", with or without
 * seconds, and with a fraction of a second. Each one must land on the same instant. It also
 * formats a date and parses the result back to the same millisecond, and it expects an
 * out-of-range month to be refused with a ParseException.
 */
package com.jalmevel.android.common.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class W3CDateFormatTest {

    // 2024-05-01T08:00:00Z
    private static final long MAY_FIRST_8_UTC = 1714550400000L;

    @Test
    public void readsTheServersDates() throws Exception {
        W3CDateFormat format = new W3CDateFormat();
        // 10:00 at +02:00 is 08:00 UTC, the same instant as the "Z" form on the next line.
        assertEquals(MAY_FIRST_8_UTC, format.parse("2024-05-01T10:00:00.000+02:00").getTime());
        assertEquals(MAY_FIRST_8_UTC, format.parse("2024-05-01T08:00:00Z").getTime());
        // 03:00 at -05:00 is 08:00 UTC, and ".5" is read as half a second, so 500 ms are added
        // rather than 5.
        assertEquals(MAY_FIRST_8_UTC + 500, format.parse("2024-05-01T03:00:00.5-05:00").getTime());
        // Seconds may be left out, and they are then taken as zero.
        assertEquals(MAY_FIRST_8_UTC, format.parse("2024-05-01T08:00Z").getTime());
    }

    @Test
    public void writesWhatItReads() throws Exception {
        W3CDateFormat format = new W3CDateFormat(Locale.US);
        String text = format.format(new Date(MAY_FIRST_8_UTC + 123));
        // The output uses the local zone, so the pattern accepts either "Z" or an offset. Only the
        // seconds and milliseconds (":00.123") are fixed.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:00\\.123(Z|[+-]\\d\\d:\\d\\d)"));
        assertEquals(MAY_FIRST_8_UTC + 123, format.parse(text).getTime());
    }

    @Test(expected = ParseException.class)
    public void refusesAnInvalidDate() throws Exception {
        // Month 13 is rejected, so parsing does not roll it over into the next year.
        new W3CDateFormat().parse("2024-13-01T08:00:00Z");
    }
}
