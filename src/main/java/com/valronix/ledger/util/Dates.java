/*
 * Date helpers in the device's local time zone. Months are 1-based throughout (1 = January), unlike
 * Calendar.MONTH. monthStart rolls a month past 12 (or below 1) into the neighbouring year, so
 * monthStart(y, m + 1) is the start of the next month. Labels are Chinese, matching the UI.
 */
package com.valronix.ledger.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** 日期工具：月份从 1 开始，全部按本地时区。 */
public final class Dates {

    private static final String[] WEEKDAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    private Dates() {}

    /** Local midnight of day 1 of the month; m may be out of 1..12 and rolls into another year. */
    public static long monthStart(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Calendar is lenient by default, so month 12 (0-based) becomes January of year + 1.
        c.set(year, month - 1, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Start of the following month, the exclusive end of [monthStart, monthEnd). */
    public static long monthEnd(int year, int month) {
        return monthStart(year, month + 1);
    }

    /** {year, month} of the instant, month 1-based. */
    public static int[] monthOf(long ms) {
        Calendar c = cal(ms);
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1};
    }

    /** Start of the month delta months away from the month containing ms. */
    public static long shiftMonth(long ms, int delta) {
        int[] ym = monthOf(ms);
        return monthStart(ym[0], ym[1] + delta);
    }

    /** Local midnight of the day containing ms. */
    public static long startOfDay(long ms) {
        Calendar c = cal(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** e.g. "2024年3月". */
    public static String monthLabel(int year, int month) {
        int[] ym = monthOf(monthStart(year, month));
        return ym[0] + "年" + ym[1] + "月";
    }

    /** e.g. "3月5日". */
    public static String monthDayShort(long ms) {
        return fmt("M月d日", ms);
    }

    /**
     * Day group header: "今天 · 3月5日", "昨天 · 3月4日", otherwise "3月2日 周六"; a day in another
     * year also shows the year.
     */
    public static String dayHeader(long ms) {
        long day = startOfDay(ms);
        long today = startOfDay(System.currentTimeMillis());
        String md = monthDayShort(ms);
        if (day == today) return "今天 · " + md;
        if (day == startOfDay(today - 12 * DateUtils.HOUR_IN_MILLIS)) return "昨天 · " + md;
        Calendar c = cal(ms);
        String week = WEEKDAYS[c.get(Calendar.DAY_OF_WEEK) - 1];
        if (c.get(Calendar.YEAR) != cal(today).get(Calendar.YEAR)) {
            return fmt("yyyy年M月d日", ms) + " " + week;
        }
        return md + " " + week;
    }

    /** 24-hour "HH:mm". */
    public static String time(long ms) {
        return fmt("HH:mm", ms);
    }

    /** e.g. "2024年3月5日 14:30". */
    public static String fullDateTime(long ms) {
        return fmt("yyyy年M月d日 HH:mm", ms);
    }

    /** e.g. "03-05 14:30:08", for compact log lines. */
    public static String shortDateTime(long ms) {
        return fmt("MM-dd HH:mm:ss", ms);
    }

    /**
     * "刚刚" under a minute (and for future times), then "N 分钟前", "N 小时前", "N 天前" up to 30
     * days, and the plain date after that.
     */
    public static String relativeTime(long ms) {
        long diff = System.currentTimeMillis() - ms;
        if (diff < DateUtils.MINUTE_IN_MILLIS) return "刚刚";
        if (diff < DateUtils.HOUR_IN_MILLIS) return (diff / DateUtils.MINUTE_IN_MILLIS) + " 分钟前";
        if (diff < DateUtils.DAY_IN_MILLIS) return (diff / DateUtils.HOUR_IN_MILLIS) + " 小时前";
        if (diff < 30 * DateUtils.DAY_IN_MILLIS) return (diff / DateUtils.DAY_IN_MILLIS) + " 天前";
        return fmt("yyyy-MM-dd", ms);
    }

    /** File-name-safe stamp, e.g. "20240305_143008". */
    public static String forFile(long ms) {
        return fmt("yyyyMMdd_HHmmss", ms);
    }

    /** Today's date as "yyyy-MM-dd". */
    public static String todayIso() {
        return fmt("yyyy-MM-dd", System.currentTimeMillis());
    }

    private static Calendar cal(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c;
    }

    // SimpleDateFormat is not thread-safe, so each call makes its own.
    private static String fmt(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
    }
}
