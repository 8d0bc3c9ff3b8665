/*
 * Formats and parses dates with fixed patterns, and maps a date to its Chinese weekday name. Each
 * call builds its own SimpleDateFormat in the default locale and time zone, so no formatter is
 * shared between calls or threads. The named helpers only choose a pattern and pass it to format
 * or parse.
 */
package com.nortetia.tennis.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateUtils {
    public static final String DEFAULT_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    public static final String TIME_FORMAT_PATTERN = "HH:mm:ss";
    public static final String MONTH_FORMAT_PATTERN = "yyyyMM";
    public static final String DAY_FORMAT_PATTERN = "yyyyMMdd";
    public static final String STRING_FORMAT_PATTERN = "yyyyMMddHHmmss";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday comes first.
     */
    private static final String[] WEEKS = new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    private static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String formatWithDefaultPattern(Date date) {
        return format(date, DEFAULT_FORMAT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return getDateFormat(pattern).format(date);
    }

    public static String formatWithTimePattern(Date date) {
        return format(date, TIME_FORMAT_PATTERN);
    }

    public static String formatWithDatePattern(Date date) {
        return format(date, DATE_FORMAT_PATTERN);
    }

    public static String formatWithMonthPattern(Date date) {
        return format(date, MONTH_FORMAT_PATTERN);
    }

    public static String formatWithDayPattern(Date date) {
        return format(date, DAY_FORMAT_PATTERN);
    }

    /**
     * Turns the checked ParseException into an unchecked IllegalArgumentException, so callers are
     * not forced to handle bad input. As with SimpleDateFormat generally, extra text after a valid
     * prefix is not rejected.
     */
    public static Date parse(String source, String pattern) {
        try {
            return getDateFormat(pattern).parse(source);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Date parseWithDefaultPattern(String source) {
        return parse(source, DEFAULT_FORMAT_PATTERN);
    }

    public static Date parseWithDatePattern(String source) {
        return parse(source, DATE_FORMAT_PATTERN);
    }

    public static String getWeekOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); Monday, which is 2, gives index 1.
        int index = c.get(Calendar.DAY_OF_WEEK) - 1;
        if (1 > index) {
            index = 0;
        }
        return WEEKS[index];
    }

}
