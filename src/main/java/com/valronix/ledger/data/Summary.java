/*
 * Holds income, expense and entry-count totals; balance() subtracts expense from income.
 */
package com.valronix.ledger.data;

/** Income and expense totals. */
public class Summary {
    public long income;
    public long expense;
    public int count;

    public long balance() {
        return income - expense;
    }
}
