package com.dalredex.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar-day helpers in the default time zone.
 */
public final class DateUtil {
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    private DateUtil() {
    }

    /**
     * Midnight at the start of today.
     */
    public static Date today() {
        Calendar calendar = Calendar.getInstance();
        applyTime(calendar, 0, 0, 0, 0);
        return calendar.getTime();
    }

    public static boolean isBeforeDay(Date date1, Date date2) {
        return compareDays(date1, date2) < 0;
    }

    public static boolean isAfterDay(Date date1, Date date2) {
        return compareDays(date1, date2) > 0;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        return compareDays(date1, date2) == 0;
    }

    /**
     * Midnight of the day that lies the given years, months and days (each may be negative) from
     * date, e.g. (2024-03-10 15:00, -18, 0, 0) gives 2006-03-10 00:00.
     */
    public static Date dayFromDateWithOffsets(Date date, int years, int months, int days) {
        Calendar calendar = getCalendar(date);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        applyTime(calendar, 0, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * Number of calendar days from one date to the other, ignoring the time of day and exact across
     * daylight-saving changes: 23:00 today to 01:00 tomorrow is 1; negative when to is earlier.
     */
    public static int dayDiffExact(Date from, Date to) {
        return (int) (epochDay(to) - epochDay(from));
    }

    public static Calendar getCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Sets the time of day on the calendar, keeping its date.
     */
    public static void applyTime(Calendar calendar, int hour, int minute, int second, int millisecond) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millisecond);
    }

    private static int compareDays(Date date1, Date date2) {
        return Long.compare(epochDay(date1), epochDay(date2));
    }

    /**
     * Days since 1970-01-01 of the local calendar date.
     */
    private static long epochDay(Date date) {
        Calendar calendar = getCalendar(date);
        long localMillis = calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
        return Math.floorDiv(localMillis, MILLIS_PER_DAY);
    }
}
