/*
 * A plain mutable record of one ledger entry plus its sync fields. A new instance starts as an
 * expense marked unsynced, with the defaults shown below.
 */
package com.valronix.ledger.data;

/** One money entry. Amounts are stored in cents. */
public class Transaction {
    public static final int TYPE_EXPENSE = 0;
    public static final int TYPE_INCOME = 1;

    public long id;
    public String uuid;
    /**
     * Stored in whole cents, so 1250 means 12.50. Whether the entry is income or an expense is
     * given by type.
     */
    public long amount;
    public int type = TYPE_EXPENSE;
    public String category = "其他";
    public String note = "";
    public long happenedAt;
    public String account = "现金";
    public String source = "manual";
    public String autoKey;    // Automatic capture de-duplication key
    public String sourcePkg = "";
    // updatedAt is the last modified time.
    public long createdAt;
    public long updatedAt;
    public boolean deleted;

    // Sync metadata: true while the entry has unsynced changes.
    public boolean dirty = true;

    public boolean isExpense() {
        return type == TYPE_EXPENSE;
    }
}
