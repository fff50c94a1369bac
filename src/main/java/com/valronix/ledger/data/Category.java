/*
 * Defines fixed expense and income category tables, filled once in a static block, plus lookups by
 * name that always return some category. Type 1 selects the income list and any other type selects
 * the expense list. Unknown or null names fall back to the last entry of the chosen list.
 */
package com.valronix.ledger.data;

import java.util.ArrayList;
import java.util.List;

/** 内置分类:每个分类有显示名、emoji 与颜色(ARGB)。 */
public final class Category {

    public final String name;
    public final String emoji;
    /**
     * ARGB with full alpha, for example 0xFFFF7B63.
     */
    public final int color;
    /**
     * 0 for expense entries and 1 for income entries, matching forType.
     */
    public final int type;

    private Category(String name, String emoji, int color, int type) {
        this.name = name;
        this.emoji = emoji;
        this.color = color;
        this.type = type;
    }

    public static final List<Category> EXPENSE = new ArrayList<>();
    public static final List<Category> INCOME = new ArrayList<>();

    static {
        EXPENSE.add(new Category("餐饮", "🍜", 0xFFFF7B63, 0));
        EXPENSE.add(new Category("交通", "🚕", 0xFF78C6A3, 0));
        EXPENSE.add(new Category("购物", "🛍️", 0xFFF6C85F, 0));
        EXPENSE.add(new Category("居住", "🏠", 0xFFB9B2FF, 0));
        EXPENSE.add(new Category("娱乐", "🎬", 0xFFD98EB5, 0));
        EXPENSE.add(new Category("医疗", "💊", 0xFFEF7C8E, 0));
        EXPENSE.add(new Category("教育", "📚", 0xFF6DA9A0, 0));
        EXPENSE.add(new Category("通讯", "📱", 0xFF8DA2C8, 0));
        EXPENSE.add(new Category("人情", "🧧", 0xFFFF9F80, 0));
        EXPENSE.add(new Category("宠物", "🐾", 0xFFC99A76, 0));
        EXPENSE.add(new Category("运动", "🏃", 0xFF5BC0A8, 0));
        EXPENSE.add(new Category("旅行", "✈️", 0xFF7BA7E0, 0));
        EXPENSE.add(new Category("数码", "💻", 0xFF8B93A8, 0));
        EXPENSE.add(new Category("金融", "🏦", 0xFFB39A6B, 0));
        // Must stay last, because find() uses the final entry as the expense fallback.
        EXPENSE.add(new Category("其他", "✨", 0xFFC9BDB4, 0));

        INCOME.add(new Category("工资", "💼", 0xFF359968, 1));
        INCOME.add(new Category("奖金", "🏆", 0xFFE0A33B, 1));
        INCOME.add(new Category("理财", "📈", 0xFF7BA7E0, 1));
        INCOME.add(new Category("退款", "↩️", 0xFF5BC0A8, 1));
        INCOME.add(new Category("红包", "🧧", 0xFFFF7B63, 1));
        INCOME.add(new Category("其他收入", "✨", 0xFF9AA0A6, 1));
    }

    public static List<Category> forType(int type) {
        return type == Transaction.TYPE_INCOME ? INCOME : EXPENSE;
    }

    /**
     * Searches the list for the type by exact name. The fallback is the last element, "其他" or
     * "其他收入", the same names defaultName returns, so the order of the lists matters.
     */
    public static Category find(String name, int type) {
        if (name != null) {
            for (Category category : forType(type)) {
                if (category.name.equals(name)) {
                    return category;
                }
            }
        }
        return forType(type).get(forType(type).size() - 1);
    }

    public static String defaultName(int type) {
        return type == Transaction.TYPE_INCOME ? "其他收入" : "其他";
    }

    /**
     * Unknown names get the fallback category's emoji and color rather than null.
     */
    public static String emojiOf(String name, int type) {
        return find(name, type).emoji;
    }

    public static int colorOf(String name, int type) {
        return find(name, type).color;
    }
}
