/*
 * Picks one of a fixed set of short sayings by day of the year, so the quote stays the same all
 * day.
 */
package com.valronix.ledger.content;

import com.valronix.ledger.util.Dates;

import java.util.Calendar;

public final class DailyQuote {
    private static final String[] TEXTS = new String[]{
            "钱是工具，不是尺子。今天也好好吃饭。",
            "记下来的不是数字，是你认真生活过的证据。",
            "不必每一笔都完美，先记下来，再慢慢看清。",
            "预算不是限制，是给想要的生活留位置。",
            "把账记清，心就轻一点。",
            "一笔一笔，慢慢来，比较快。",
            "账本不评判你，它只是替你记住。",
            "认真记账，也认真花钱。"
    };

    private DailyQuote() {}

    public static String today() {
        // Day 45 gives 45 % 8 = 5, the sixth text; taking the length modulo lets texts be added
        // freely.
        int idx = Math.abs(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) % TEXTS.length;
        return TEXTS[idx];
    }

    public static String todayDate() {
        return Dates.todayIso();
    }
}
