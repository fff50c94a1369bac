/*
 * Decides whether chat text describes a transfer and, if so, extracts its amount in cents and
 * whether it is income. The text is normalized first, then three amount patterns are tried in a
 * fixed priority, and direction phrases choose the type.
 */
package com.valronix.ledger.auto;

import com.valronix.ledger.data.Transaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析聊天文本中的转账信息，得出收支方向和金额（分）。
 */
public final class ChatTransferParser {

    /**
     * Each amount pattern accepts 1 to 8 integer digits with an optional one- or two-digit decimal
     * part.
     */
    private static final Pattern MONEY_SYMBOL = Pattern.compile(
            "[¥￥]\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)");
    private static final Pattern YUAN = Pattern.compile(
            "([0-9]{1,8}(?:\\.[0-9]{1,2})?)\\s*元");
    /**
     * Allows up to six non-digit characters, such as a colon or a space, between the keyword and
     * the amount.
     */
    private static final Pattern AMOUNT_AFTER_KEYWORD = Pattern.compile(
            "(?:转账|金额|收款|付款)[^0-9]{0,6}[¥￥]?\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)");
    private static final Pattern RECEIVED_TRANSFER = Pattern.compile("收到.{0,12}转账");

    private ChatTransferParser() {}

    public static Result parse(String rawText) {
        if (rawText == null) return null;
        String text = normalize(rawText);
        if (!text.contains("转账") && !text.contains("收款")) return null;
        // Priority is currency symbol, then an amount after a keyword, then an amount before 元;
        // the first positive match wins.
        long cents = first(MONEY_SYMBOL, text);
        if (cents <= 0) cents = first(AMOUNT_AFTER_KEYWORD, text);
        if (cents <= 0) cents = first(YUAN, text);
        if (cents <= 0 || cents > 50_000_000L) return null;
        boolean income = text.contains("收到转账")
                || RECEIVED_TRANSFER.matcher(text).find()
                || text.contains("转账给你")
                || text.contains("向你转账")
                || text.contains("已收款")
                || text.contains("已到账");
        boolean expense = text.contains("转账给")
                && !text.contains("转账给你")
                || text.contains("已转账")
                || text.contains("转出");
        // Type is 1 only when an income phrase matched; all other text, including text with no
        // direction phrase, gives 0.
        int type = income ? Transaction.TYPE_INCOME : Transaction.TYPE_EXPENSE;
        return new Result(type, cents);
    }

    /**
     * Folds full-width yen, full stop and digits to ASCII and turns line breaks and tabs into
     * spaces; for example "￥１２．５" becomes "¥12.5". Runs of spaces then collapse to one, and a
     * comma with three digits after it is a thousands separator and goes, so "1,000" becomes "1000".
     */
    private static String normalize(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') c = ' ';
            if (c == '￥') c = '¥';
            if (c == '．') c = '.';
            if (c >= '０' && c <= '９') c = (char) ('0' + (c - '０'));
            sb.append(c);
        }
        return sb.toString().replaceAll(" {2,}", " ").trim()
                .replaceAll("(?<=\\d)[,，](?=\\d{3})", "");
    }

    /**
     * Tries every match in order and returns the first positive amount, so a "0.00" match is
     * skipped; -1 means none was found.
     */
    private static long first(Pattern pattern, String text) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            long cents = toCents(m.group(1));
            if (cents > 0) return cents;
        }
        return -1;
    }

    /**
     * Splits on the dot and pads or cuts the fraction to two digits: "12.5" gives 12 × 100 + 50 =
     * 1250, and "3" gives 300.
     */
    private static long toCents(String amount) {
        try {
            int dot = amount.indexOf('.');
            String yuan = dot < 0 ? amount : amount.substring(0, dot);
            String fen = dot < 0 ? "" : amount.substring(dot + 1);
            if (yuan.isEmpty()) yuan = "0";
            if (fen.length() == 1) fen += "0";
            if (fen.length() > 2) fen = fen.substring(0, 2);
            long y = Long.parseLong(yuan);
            long f = Long.parseLong(fen.isEmpty() ? "0" : fen);
            return y * 100 + f;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Type 1 means income and 0 means everything else; the amount is always between 1 and
     * 50,000,000 cents.
     */
    public static final class Result {
        public final int type;
        public final long amountCents;

        Result(int type, long amountCents) {
            this.type = type;
            this.amountCents = amountCents;
        }
    }
}
