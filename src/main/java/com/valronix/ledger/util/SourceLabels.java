/*
 * Display text for the source keys stored on entries and captures: wechat, alipay, unionpay, bank,
 * other and manual. label gives the full name used in meta lines and hints, matching the labels in
 * auto.PaymentParser and auto.NotificationHelper; shortLabel gives the compact tag shown on list
 * rows. Null and unknown keys fall back to the generic label.
 */
package com.valronix.ledger.util;

/** 来源 key → 显示文案。 */
public final class SourceLabels {

    private SourceLabels() {}

    /** Full label, e.g. "wechat" → "微信支付". */
    public static String label(String key) {
        if ("wechat".equals(key)) return "微信支付";
        if ("alipay".equals(key)) return "支付宝";
        if ("unionpay".equals(key)) return "云闪付";
        if ("bank".equals(key)) return "银行通知";
        if ("manual".equals(key)) return "手动记账";
        return "其他支付";
    }

    /** Short tag for list rows, e.g. "wechat" → "微信". */
    public static String shortLabel(String key) {
        if ("wechat".equals(key)) return "微信";
        if ("alipay".equals(key)) return "支付宝";
        if ("unionpay".equals(key)) return "云闪付";
        if ("bank".equals(key)) return "银行";
        if ("manual".equals(key)) return "手动";
        return "其他";
    }
}
