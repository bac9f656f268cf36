package com.pridalio.android.push.util;

import androidx.annotation.Nullable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ISO-8601 date-times such as "2024-05-01T09:30:00Z", "2024-05-01T18:30:00.123+09:00" or
 * "2024-05-01T09:30:00" (no offset: UTC).
 */
public final class DateUtils {
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?"
                    + "([Zz]|[+-]\\d{2}(?::?\\d{2})?)?");

    private DateUtils() {
    }

    /**
     * Null for null or text that is no ISO-8601 date-time.
     */
    @Nullable
    public static Date dateFromIso8601String(@Nullable String text) {
        if (text == null) {
            return null;
        }
        Matcher m = ISO_8601.matcher(text.trim());
        if (!m.matches()) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.setLenient(false);
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null) {
            String fraction = (m.group(7) + "00").substring(0, 3);
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        long millis;
        try {
            millis = calendar.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return null;
        }
        return new Date(millis - offsetMillis(m.group(8)));
    }

    private static long offsetMillis(@Nullable String offset) {
        if (offset == null || offset.equalsIgnoreCase("Z")) {
            return 0L;
        }
        String digits = offset.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        long millis = (hours * 60L + minutes) * 60_000L;
        return offset.charAt(0) == '-' ? -millis : millis;
    }
}
