/*
 * Immutable row pairing a category name with its summed amount and its entry count.
 */
package com.valronix.ledger.data;

/** 按分类汇总的金额与笔数。 */
public class CategoryTotal {

    public final String category;
    public final long amount;
    public final int count;

    public CategoryTotal(String category, long amount, int count) {
        this.category = category;
        this.amount = amount;
        this.count = count;
    }
}
