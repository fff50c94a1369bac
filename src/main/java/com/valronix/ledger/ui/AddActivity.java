/*
 * Provides one screen for three jobs, chosen by intent extras: editing a stored transaction
 * ("tx_id"), confirming an auto-captured record ("pending_id"), or entering a new manual entry.
 * onCreate loads the record, wires the custom keypad and listeners, and prefills the shared fields
 * type, category, account and happened. It then builds the category grid and account chips from
 * those fields. save() reads the same fields and either updates the loaded transaction or inserts
 * a new one; for a pending capture it also marks that capture with status 2 and the new id.
 * Successful saves and deletes run a quiet sync and then finish(), which refreshes the home-screen
 * widgets.
 */
package com.valronix.ledger.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.SourceLabels;
import com.valronix.ledger.widget.LedgerWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 记一笔（手动记账 + 编辑 + 通知确认，一个页面身兼三用）：
 *  - 新增：空表单，自定义数字键盘输入
 *  - 编辑：载入已有账目，可改可删
 *  - 待确认：来自自动识别的记录，预填识别结果，确认后才落账
 */
public class AddActivity extends BaseActivity {

    private LedgerDb db;
    private TextView timeValue, saveButton, sourceHint, deleteButton, typeExpense, typeIncome;
    private EditText amountInput, noteInput;
    private GridLayout categoryGrid;
    private LinearLayout accountGroup;

    /**
     * 0 means expense and 1 means income, matching the two type buttons wired in onCreate.
     */
    private int type = Transaction.TYPE_EXPENSE;
    /**
     * For a new entry onCreate replaces this with the first category of the current type; the
     * account default is kept unless an edited or pending record sets it.
     */
    private String category = "餐饮";
    private String account = "现金";
    /**
     * Time of the entry, starting at now; the date and time pickers change it field by field.
     */
    private Calendar happened = Calendar.getInstance();
    /**
     * Both ids stay 0 when the extra is absent, because getLongExtra falls back to 0.
     */
    private long editId = 0;
    private long pendingId = 0;
    private Transaction editing;
    private Capture pending;

    /** 金额是否处于新输入状态：下一次按键先清空原有金额。 */
    private boolean amountFresh = true;
    /**
     * Holds the cells in grid order so refreshCategorySelection can restyle them without
     * rebuilding the grid.
     */
    private final List<View> categoryCells = new ArrayList<>();

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_add);
        db = LedgerDb.get(this);

        editId = getIntent().getLongExtra("tx_id", 0);
        pendingId = getIntent().getLongExtra("pending_id", 0);
        // If editing stays null, the branch below treats the screen as a pending confirmation or a
        // new entry.
        if (editId > 0) editing = db.getTransaction(editId);
        if (pendingId > 0) pending = db.getCapture(pendingId);

        amountInput = findViewById(R.id.amount_input);
        noteInput = findViewById(R.id.note_input);
        timeValue = findViewById(R.id.time_value);
        saveButton = findViewById(R.id.add_save);
        sourceHint = findViewById(R.id.source_hint);
        deleteButton = findViewById(R.id.delete_btn);
        typeExpense = findViewById(R.id.type_expense);
        typeIncome = findViewById(R.id.type_income);
        categoryGrid = findViewById(R.id.category_grid);
        accountGroup = findViewById(R.id.account_group);

        findViewById(R.id.add_close).setOnClickListener(v -> finish());
        saveButton.setOnClickListener(v -> { tap(v); save(); });
        typeExpense.setOnClickListener(v -> setType(Transaction.TYPE_EXPENSE));
        typeIncome.setOnClickListener(v -> setType(Transaction.TYPE_INCOME));
        findViewById(R.id.time_row).setOnClickListener(v -> pickDate());
        deleteButton.setOnClickListener(v -> { tap(v); confirmDelete(); });

        setupKeypad();

        // Editing is checked first, so a transaction id wins if both extras are present.
        if (editing != null) {
            type = editing.type;
            category = editing.category;
            account = editing.account;
            happened.setTimeInMillis(editing.happenedAt);
            amountInput.setText(Money.format(editing.amount));
            noteInput.setText(editing.note);
            deleteButton.setVisibility(View.VISIBLE);
            // Only entries created here without a pending capture get source "manual", so any
            // other source came from automatic capture.
            if (!"manual".equals(editing.source)) {   // 非手动记录的条目显示来源
                sourceHint.setVisibility(View.VISIBLE);
                sourceHint
                        .setText("来源：" + SourceLabels.label(editing.source) + " · 由自动记账识别，可修改后保存");
            }
        } else if (pending != null) {
            type = pending.type;
            category = pending.category;
            // The account is derived from the capturing app's package through accountOf.
            account = accountOf(pending.pkg);
            happened.setTimeInMillis(pending.occurredAt);
            amountInput.setText(Money.format(pending.amount));
            noteInput.setText("");
            sourceHint.setVisibility(View.VISIBLE);
            sourceHint.setText("自动识别 · 确认后才会记入账本");
        } else {
            // 桌面快捷方式可直接开收入；分类取当前类型的默认分类
            if ("income".equals(getIntent().getStringExtra("shortcut_type"))) type = Transaction.TYPE_INCOME;
            // For example, an income shortcut sets type to 1, and the category becomes the first
            // income category.
            category = defaultCategory(type);
        }

        amountInput.setTextColor(getColor(type == Transaction.TYPE_INCOME ? R.color.income : R.color.ink));
        // Marks the prefilled amount as replaceable: with "12.50" shown, pressing 3 gives "3", not
        // "12.503".
        amountFresh = true;
        timeValue.setText(Dates.fullDateTime(happened.getTimeInMillis()));
        updateTypeViews();
        buildCategories();
        buildAccounts();

        // 键盘由自定义键盘承接，别再把系统键盘顶起来
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    // ---------- 自定义数字键盘 ----------

    private void setupKeypad() {
        // onKey dispatches on each key's visible text, so the back key must show "⌫" and the dot
        // key ".".
        int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
                R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_dot, R.id.key_back};
        for (int id : ids) {
            TextView key = findViewById(id);
            // A key missing from the layout is skipped instead of causing a null dereference.
            if (key == null) continue;
            key.setOnClickListener(v -> {
                tap(v);
                onKey(((TextView) v).getText().toString());
            });
        }
    }

    private void onKey(String key) {
        String cur = amountInput.getText().toString();
        // The first press after prefill or load starts from an empty string, including a backspace
        // press.
        if (amountFresh) {
            amountFresh = false;
            cur = "";
        }
        if ("⌫".equals(key)) {
            if (!cur.isEmpty()) cur = cur.substring(0, cur.length() - 1);
        } else if (".".equals(key)) {
            // A second dot is ignored, and a dot on empty input becomes "0." so the amount never
            // starts with a bare dot.
            if (cur.contains(".")) return;
            cur = cur.isEmpty() ? "0." : cur + ".";
        } else {
            int dot = cur.indexOf('.');
            // Allows at most two decimals: "12.3" has dot at 2 and length 4, so 4-2=2 and "12.34"
            // is accepted; "12.34" gives 5-2=3 and the next digit is dropped.
            if (dot >= 0 && cur.length() - dot > 2) return;   // 最多两位小数
            // The 9-character cap counts the dot and applies only to digit presses, so "123456789"
            // still accepts one dot.
            if (cur.length() >= 9) return;                    // 防止金额无限长
            // A lone "0" is replaced rather than extended, so pressing 5 gives "5", not "05".
            cur = "0".equals(cur) ? key : cur + key;
        }
        amountInput.setText(cur);
    }

    @Override
    public void finish() {
        // 账目可能有变动，桌面小组件跟着刷新
        LedgerWidgetProvider.updateAll(this);
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // ---------- 类型切换 ----------

    private void setType(int t) {
        // Tapping the current type keeps the chosen category; switching resets it to the first
        // category of the new type.
        if (type == t) return;
        type = t;
        category = defaultCategory(type);
        amountInput.setTextColor(getColor(type == Transaction.TYPE_INCOME ? R.color.income : R.color.ink));
        updateTypeViews();
        buildCategories();
    }

    private void updateTypeViews() {
        boolean exp = type == Transaction.TYPE_EXPENSE;
        typeExpense.setSelected(exp);
        typeIncome.setSelected(!exp);
    }

    // ---------- 分类网格（纯 View 搭建） ----------

    private void buildCategories() {
        // Both the grid and the list are cleared so they stay aligned for
        // refreshCategorySelection.
        categoryGrid.removeAllViews();
        categoryCells.clear();
        int pad = dp(3);
        for (Category c : Category.forType(type)) {
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setBackgroundResource(R.drawable.bg_category_selector);
            cell.setClickable(true);
            cell.setFocusable(true);
            // The tag carries the Category so the click listener and the refresh read it back
            // without a separate lookup.
            cell.setTag(c);

            TextView emoji = new TextView(this);
            emoji.setText(c.emoji);
            emoji.setTextSize(21);
            emoji.setIncludeFontPadding(false);
            emoji.setGravity(Gravity.CENTER);
            cell.addView(emoji);

            TextView name = new TextView(this);
            name.setText(c.name);
            name.setTextSize(10);
            name.setIncludeFontPadding(false);
            name.setGravity(Gravity.CENTER);
            name.setPadding(0, dp(3), 0, 0);
            cell.addView(name);

            // Selection is matched by category name, and the same name comparison drives the label
            // color.
            cell.setSelected(c.name.equals(category));
            name.setTextColor(getColor(c.name.equals(category) ? R.color.accent : R.color.ink_soft));

            cell.setOnClickListener(v -> {
                category = ((Category) v.getTag()).name;
                refreshCategorySelection();
            });

            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 makes the cells share each row equally.
            lp.width = 0;
            lp.height = dp(74);
            lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            lp.setMargins(pad, pad, pad, pad);
            categoryGrid.addView(cell, lp);
            categoryCells.add(cell);
        }
    }

    private void refreshCategorySelection() {
        for (View cell : categoryCells) {
            Category c = (Category) cell.getTag();
            boolean sel = c.name.equals(category);
            cell.setSelected(sel);
            // Index 1 is the name label because the emoji view is added first; changing the child
            // order breaks this cast.
            TextView name = (TextView) ((LinearLayout) cell).getChildAt(1);
            name.setTextColor(getColor(sel ? R.color.accent : R.color.ink_soft));
        }
    }

    // ---------- 账户 ----------

    private void buildAccounts() {
        accountGroup.removeAllViews();
        // Chip text doubles as the stored account value, and selection is found by comparing the
        // text with account.
        String[] names = {"现金", "微信", "支付宝", "银行卡"};
        for (String name : names) {
            TextView chip = new TextView(this);
            chip.setText(name);
            chip.setTextSize(10);
            chip.setGravity(Gravity.CENTER);
            chip.setIncludeFontPadding(false);
            chip.setHeight(dp(34));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(34), 1f);
            lp.setMargins(dp(2), 0, dp(2), 0);
            chip.setLayoutParams(lp);
            styleAccountChip(chip, name.equals(account));
            // Clicking a chip restyles every chip, so exactly one chip whose text equals account
            // looks selected.
            chip.setOnClickListener(v -> {
                account = name;
                for (int i = 0; i < accountGroup.getChildCount(); i++) {
                    TextView c = (TextView) accountGroup.getChildAt(i);
                    styleAccountChip(c, c.getText().toString().equals(account));
                }
            });
            accountGroup.addView(chip);
        }
    }

    private void styleAccountChip(TextView chip, boolean selected) {
        chip.setBackgroundResource(selected ? R.drawable.bg_pill : R.drawable.bg_pill_cream);
        chip.setTextColor(getColor(selected ? R.color.accent : R.color.ink_soft));
        chip.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    // ---------- 时间 ----------

    private void pickDate() {
        // Calendar and DatePickerDialog both count months from 0, so m is stored unchanged.
        new DatePickerDialog(this, (v, y, m, d) -> {
            happened.set(Calendar.YEAR, y);
            happened.set(Calendar.MONTH, m);
            happened.set(Calendar.DATE, d);
            timeValue.setText(Dates.fullDateTime(happened.getTimeInMillis()));
            pickTime();   // 日期选完顺手选具体几点
        }, happened.get(Calendar.YEAR), happened.get(Calendar.MONTH),
                happened.get(Calendar.DATE)).show();
    }

    private void pickTime() {
        new TimePickerDialog(this, (v, h, min) -> {
            happened.set(Calendar.HOUR_OF_DAY, h);
            happened.set(Calendar.MINUTE, min);
            // Seconds and milliseconds are cleared so the stored time is exactly the picked
            // minute.
            happened.set(Calendar.SECOND, 0);
            happened.set(Calendar.MILLISECOND, 0);
            timeValue.setText(Dates.fullDateTime(happened.getTimeInMillis()));
        }, happened.get(Calendar.HOUR_OF_DAY), happened.get(Calendar.MINUTE), true).show();
    }

    // ---------- 保存 / 删除 ----------

    private void save() {
        String text = amountInput.getText().toString().trim();
        // Only these three strings are rejected before parsing; other zero forms such as "0.00" go
        // on to Money.parse and are refused below.
        if (text.isEmpty() || "0".equals(text) || "0.".equals(text)) {
            Toast.makeText(this, "请输入金额", Toast.LENGTH_SHORT).show();
            return;
        }
        long amount = Money.parse(text);
        // A negative result from Money.parse is unparseable input, and zero is no amount.
        if (amount <= 0) {
            Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
            amountInput.requestFocus();
            return;
        }
        String note = noteInput.getText().toString().trim();
        // The loaded object is changed in place, so its id, source, sourcePkg, createdAt and
        // autoKey carry over to the update.
        if (editing != null) {
            // 编辑不动 source/autoKey
            editing.type = type;
            editing.amount = amount;
            editing.category = category;
            editing.note = note;
            editing.account = account;
            editing.happenedAt = happened.getTimeInMillis();
            db.updateTransaction(editing);
            SyncManager.get().syncQuiet(this);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Transaction t = new Transaction();
        t.type = type;
        t.amount = amount;
        t.category = category;
        t.note = note;
        t.account = account;
        t.happenedAt = happened.getTimeInMillis();
        t.createdAt = System.currentTimeMillis();
        // A confirmed capture keeps its origin: its package is mapped to a source label and also
        // stored as sourcePkg.
        t.source = pending != null ? sourceOf(pending.pkg) : "manual";
        t.sourcePkg = pending != null ? pending.pkg : "";
        t.autoKey = null;

        long id = db.insertTransaction(t);
        // On a failed insert the screen stays open and the pending capture is not marked, so the
        // user can retry.
        if (id <= 0) {
            Toast.makeText(this, "保存失败，请重试", Toast.LENGTH_SHORT).show();
            return;
        }
        // Status 2 plus the new id links the capture to the transaction it produced.
        if (pending != null) db.setCaptureStatus(pendingId, Capture.STATUS_CONFIRMED, id);
        SyncManager.get().syncQuiet(this);
        Toast.makeText(this, "已记下", Toast.LENGTH_SHORT).show();
        finish();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(this)
                .setTitle("删除这笔账？")
                .setMessage("删除后无法恢复。")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", (d, w) -> {
                    // Deletes by editId; the delete button is made visible only when an existing
                    // transaction was loaded.
                    db.deleteTransaction(editId);
                    SyncManager.get().syncQuiet(this);
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                    finish();
                }).show();
    }

    // ---------- 辅助 ----------

    private static String defaultCategory(int type) {
        // Uses the same category order as the grid, so the default is the grid's first cell.
        return Category.forType(type).get(0).name;   // 取该类型的第一个分类
    }

    private static String sourceOf(String pkg) {
        // Checks run in order, so a package containing both "alipay" and "bank" maps to "alipay".
        if (pkg == null) return "other";
        if (pkg.equals("com.tencent.mm")) return "wechat";
        if (pkg.toLowerCase().contains("alipay")) return "alipay";
        if (pkg.contains("unionpay")) return "unionpay";
        if (pkg.contains("bank") || pkg.startsWith("com.icbc") || pkg.startsWith("com.ccb")
                || pkg.startsWith("com.chinamworld") || pkg.startsWith("com.cmbchina")
                || pkg.startsWith("com.bankcomm")) return "bank";
        return "other";
    }

    /**
     * Any package other than WeChat or Alipay, including unknown ones, falls back to the bank card
     * account; only null gives cash.
     */
    private static String accountOf(String pkg) {
        if (pkg == null) return "现金";
        if (pkg.equals("com.tencent.mm")) return "微信";
        if (pkg.toLowerCase().contains("alipay")) return "支付宝";
        if (pkg.contains("unionpay")) return "银行卡";
        return "银行卡";
    }
}
