/*
 * Formats and parses money amounts. Every amount is a long count of cents (分), so 1250 means
 * 12.50 yuan. format gives the plain two-decimal text that input fields are prefilled with, and
 * parse reads that text back; parse answers -1 for text that is not an amount.
 */
package com.valronix.ledger.util;

import com.valronix.ledger.data.Transaction;

/** 金额工具：分 ↔ 元文本。 */
public final class Money {

    private Money() {}

    /** Plain yuan text with two decimals, e.g. 1250 → "12.50", -5 → "-0.05". No currency sign. */
    public static String format(long cents) {
        // Division and remainder are taken before negating, so even Long.MIN_VALUE splits safely.
        long yuan = Math.abs(cents / 100);
        long fen = Math.abs(cents % 100);
        StringBuilder sb = new StringBuilder();
        if (cents < 0) sb.append('-');
        sb.append(yuan).append('.');
        if (fen < 10) sb.append('0');
        sb.append(fen);
        return sb.toString();
    }

    /** Amount with the yuan sign for cards and widgets, e.g. "¥12.50"; negatives read "-¥12.50". */
    public static String yuan(long cents) {
        if (cents < 0) return "-¥" + format(cents).substring(1);
        return "¥" + format(cents);
    }

    /**
     * Signed text by entry type: type 1 (income) gets "+", any other type (expense) gets "-",
     * e.g. "+12.50" / "-12.50". The sign comes from the type, not from the amount.
     */
    public static String signed(long cents, int type) {
        String body = format(cents);
        if (body.startsWith("-")) body = body.substring(1);
        return (type == Transaction.TYPE_INCOME ? "+" : "-") + body;
    }

    /**
     * Parses yuan text such as "12", "12.5", "12.50" or "12." into cents. Surrounding whitespace
     * and a leading "¥" are ignored. Anything else — null, empty, signs, letters, more than two
     * decimals, or a value too large — gives -1.
     */
    public static long parse(String text) {
        if (text == null) return -1;
        String s = text.trim();
        if (s.startsWith("¥") || s.startsWith("￥")) s = s.substring(1).trim();
        if (s.isEmpty()) return -1;
        int dot = s.indexOf('.');
        String whole = dot < 0 ? s : s.substring(0, dot);
        String frac = dot < 0 ? "" : s.substring(dot + 1);
        // At least one digit overall, at most two decimals, and a bound that keeps cents in range.
        if (whole.isEmpty() && frac.isEmpty()) return -1;
        if (frac.length() > 2 || whole.length() > 13) return -1;
        if (!digits(whole) || !digits(frac)) return -1;
        long yuan = whole.isEmpty() ? 0 : Long.parseLong(whole);
        long fen = 0;
        if (frac.length() == 1) fen = (frac.charAt(0) - '0') * 10;
        else if (frac.length() == 2) fen = Long.parseLong(frac);
        return yuan * 100 + fen;
    }

    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }
}
