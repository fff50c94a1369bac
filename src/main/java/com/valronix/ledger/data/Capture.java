/*
 * Holds one captured draft: its source pkg, title and body, the parsed type, amount and category,
 * a confidence, and one of the STATUS_ codes.
 */
package com.valronix.ledger.data;

/** 捕获记录:解析出的记账草稿及其处理状态。 */
public class Capture {

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_AUTO = 1;
    public static final int STATUS_CONFIRMED = 2;
    public static final int STATUS_IGNORED = 3;
    public static final int STATUS_DUPLICATE = 4;

    public long id;

    public String pkg = "";
    public String title = "";
    public String body = "";
    /** 默认为「其他」。 */
    public String category = "其他";
    public float confidence;
    /**
     * New captures start pending, and isPending() checks only this value.
     */
    public int status = STATUS_PENDING;

    public long txId;
    public String autoKey = "";
    public long occurredAt;

    public int type;
    public long amount;
    public long createdAt;

    public boolean isPending() {
        return status == STATUS_PENDING;
    }
}
