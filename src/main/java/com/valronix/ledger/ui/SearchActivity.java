/*
 * Searches transactions by text, by type (all, expense or income) and by one optional category.
 * The filters are held in fields, and every edit, chip tap or resume calls refresh. refresh
 * queries searchTransactions with the trimmed text, type and category, then updates the list,
 * count and empty view. Changing the type clears the category and rebuilds the category chips for
 * that type. Tapping a result opens AddActivity with the transaction id.
 */
package com.valronix.ledger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.adapter.TransactionAdapter;
import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Transaction;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity {
    private LedgerDb db;
    private EditText input;
    private TextView clear, count;
    private TextView typeAll, typeExpense, typeIncome;
    /**
     * Holds the three type chips so updateTypeChips can restyle them together. Each chip's type
     * comes from its identity, not from its position in the list.
     */
    private final List<TextView> typeChips = new ArrayList<>();
    /**
     * Rebuilt from scratch by buildCategories. The click handler restyles these chips by their
     * tags.
     */
    private final List<TextView> categoryChips = new ArrayList<>();
    private LinearLayout categoryRow;
    private ListView list;
    private View empty;
    private TransactionAdapter adapter;
    // -1: all types, 0: expense, 1: income
    private int type = -1;
    /**
     * Holds a category name, or null for the "all categories" chip.
     */
    private String category;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_search);
        db = LedgerDb.get(this);
        input = findViewById(R.id.search_input);
        clear = findViewById(R.id.search_clear);
        count = findViewById(R.id.search_count);
        typeAll = findViewById(R.id.search_type_all);
        typeExpense = findViewById(R.id.search_type_expense);
        typeIncome = findViewById(R.id.search_type_income);
        categoryRow = findViewById(R.id.search_categories);
        list = findViewById(R.id.search_list);
        empty = findViewById(R.id.search_empty);

        findViewById(R.id.search_back).setOnClickListener(v -> finish());
        // Clearing the text fires afterTextChanged, which hides this button and refreshes the
        // results.
        clear.setOnClickListener(v -> input.setText(""));
        typeAll.setOnClickListener(v -> setType(-1));
        typeExpense.setOnClickListener(v -> setType(Transaction.TYPE_EXPENSE));
        typeIncome.setOnClickListener(v -> setType(Transaction.TYPE_INCOME));
        typeChips.add(typeAll);
        typeChips.add(typeExpense);
        typeChips.add(typeIncome);

        adapter = new TransactionAdapter(this, id -> {
            Intent i = new Intent(this, AddActivity.class);
            i.putExtra("tx_id", id);
            startActivity(i);
        });
        list.setAdapter(adapter);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text, and every edit runs a new
                // query.
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                refresh();
            }
        });
        // Both chip rows are styled from the starting state, type -1 and no category.
        buildCategories();
        updateTypeChips();
        input.requestFocus();
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-running the query on resume shows edits made in AddActivity.
        refresh();
    }

    private void setType(int value) {
        // Tapping the chip that is already selected does nothing, which keeps the chosen category.
        if (type == value) return;
        type = value;
        // The category is cleared because the old one may not exist under the new type.
        category = null;
        updateTypeChips();
        buildCategories();
        refresh();
    }

    private void updateTypeChips() {
        for (TextView tv : typeChips) {
            // Any chip that is neither typeAll nor typeExpense is treated as income (1).
            int chipType = tv == typeAll ? -1 : tv == typeExpense ? Transaction.TYPE_EXPENSE : Transaction.TYPE_INCOME;
            boolean sel = chipType == type;
            tv.setBackgroundResource(sel ? R.drawable.bg_pill : R.drawable.bg_pill_cream);
            tv.setTextColor(getColor(sel ? R.color.accent : R.color.ink_soft));
            tv.setTypeface(null, sel ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    private void buildCategories() {
        categoryRow.removeAllViews();
        categoryChips.clear();
        addCategoryChip("全部分类", null);
        List<Category> cats;
        if (type == Transaction.TYPE_EXPENSE) cats = Category.EXPENSE;
        else if (type == Transaction.TYPE_INCOME) cats = Category.INCOME;
        else {
            // A fresh list is used so addAll does not change the shared Category lists. Expense
            // categories come first, then income.
            cats = new ArrayList<>();
            cats.addAll(Category.EXPENSE);
            cats.addAll(Category.INCOME);
        }
        // The label shows the emoji and name, while the filter value is the name alone.
        for (Category cat : cats) addCategoryChip(cat.emoji + " " + cat.name, cat.name);
    }

    private void addCategoryChip(String label, String value) {
        TextView tv = new TextView(this);
        tv.setText(label);
        tv.setTextSize(10);
        tv.setGravity(android.view.Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setPadding(dp(11), 0, dp(11), 0);
        // A chip is selected when its value equals the current category. A null value matches only
        // the "all" chip.
        boolean sel = category == null ? value == null : category.equals(value);
        tv.setBackgroundResource(sel ? R.drawable.bg_pill : R.drawable.bg_pill_cream);
        tv.setTextColor(getColor(sel ? R.color.accent : R.color.ink_soft));
        tv.setTypeface(null, sel ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        // The width fits the label and the height is fixed.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(30));
        lp.rightMargin = dp(7);
        tv.setLayoutParams(lp);
        // A tap restyles the chips already in place by comparing each tag with the new category,
        // instead of rebuilding the row.
        tv.setOnClickListener(v -> {
            category = value;
            for (TextView chip : categoryChips) {
                String chipValue = (String) chip.getTag();
                boolean active = category == null ? chipValue == null : category.equals(chipValue);
                chip.setBackgroundResource(active ? R.drawable.bg_pill : R.drawable.bg_pill_cream);
                chip.setTextColor(getColor(active ? R.color.accent : R.color.ink_soft));
                chip.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            }
            refresh();
        });
        // The tag stores the chip's filter value, null for "all", and the click loop reads it
        // back.
        tv.setTag(value);
        categoryChips.add(tv);
        categoryRow.addView(tv);
    }

    private void refresh() {
        // Returns early if the views are not yet bound.
        if (input == null) return;
        String q = input.getText().toString().trim();
        // Passes the filters as they stand: type -1 for all types and category null when none is
        // chosen.
        List<Transaction> result = db.searchTransactions(q, type, category);
        adapter.setItems(result);
        // For three matches this shows "3 笔".
        count.setText(result.size() + " 笔");
        boolean hasItems = !result.isEmpty();
        list.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        empty.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }
}
