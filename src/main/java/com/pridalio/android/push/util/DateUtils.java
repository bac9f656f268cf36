/*
 * Parses date-times with one regular expression and builds the Date from the captured groups. A
 * Calendar is set to the text's own offset before the fields are filled in.
 */
package com.pridalio.android.push.util;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ISO-8601 date-times such as "2024-05-01T09:30:00Z" or "2024-05-01T18:30:00.123+09:00"
 * (no offset: UTC).
 */
public final class DateUtils {
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d+))?(Z|[+-]\\d\\d:?\\d\\d)?");

    private DateUtils() {
    }

    /**
     * Null for null or text that is no ISO-8601 date-time.
     */
    @Nullable
    public static Date dateFromIso8601String(@Nullable String text) {
        // Null input is matched as an empty string, which fails the pattern and returns null.
        Matcher m = ISO_8601.matcher(text != null ? text : "");
        if (!m.matches()) {
            return null;
        }
        // Groups 1 to 6 are the date and time, 7 the fraction and 8 the offset. A missing offset
        // or "Z" gives zone "GMT", and "+09:00" gives "GMT+09:00".
        String offset = m.group(8) == null || m.group(8).equals("Z") ? "" : m.group(8);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT" + offset));
        // clear() drops the current time's fields, including milliseconds, so the result holds
        // only what the text gives.
        calendar.clear();
        // Calendar months are zero-based, hence the minus one: "05" becomes 4, which is May.
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        if (m.group(7) != null) {
            // The fraction is padded and cut to three digits: ".5" gives 500 ms, and ".123456"
            // gives 123 ms.
            calendar.set(Calendar.MILLISECOND, Integer.parseInt((m.group(7) + "00").substring(0, 3)));
        }
        return calendar.getTime();
    }
}
