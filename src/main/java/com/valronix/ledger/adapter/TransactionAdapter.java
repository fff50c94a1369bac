/*
 * Turns a list of transactions into a flat list of rows for a ListView: a day header with that
 * day's expense and income totals, then that day's transactions. An empty or null list gives a
 * single placeholder row instead. Each row type has its own layout and holder, so the ListView
 * recycles views only within one type. Only transaction rows are enabled, and tapping one reports
 * the transaction's id to the OnTransactionClick callback.
 */
package com.valronix.ledger.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.SourceLabels;

import java.util.ArrayList;
import java.util.List;

/**
 * 统一流水列表：按天分组（当日标题行 + 支出/收入合计），行样式见 item_transaction.xml。
 */
public class TransactionAdapter extends BaseAdapter {

    public interface OnTransactionClick {
        void onClick(long id);
    }

    /**
     * These values are returned from getItemViewType, so they must stay in the range 0 to
     * getViewTypeCount() − 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TX = 1;
    private static final int TYPE_EMPTY = 2;

    /**
     * One class stands for all three row kinds: day and the two totals are set only on headers, tx
     * only on transaction rows, and the empty row uses only type.
     */
    private static class Row {
        int type;
        // header
        long day;
        long dayExpense;
        long dayIncome;
        // tx
        Transaction tx;
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final List<Row> rows = new ArrayList<>();
    private final OnTransactionClick listener;

    public TransactionAdapter(Context context, OnTransactionClick listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Rows are rebuilt from scratch each time. For example, two transactions on one day followed
     * by one on the next day give header, tx, tx, header, tx: five rows.
     */
    public void setItems(List<Transaction> list) {
        rows.clear();
        if (list == null || list.isEmpty()) {
            Row r = new Row();
            r.type = TYPE_EMPTY;
            rows.add(r);
            notifyDataSetChanged();
            return;
        }
        // i marks the first transaction of the current day group, and j moves forward while the
        // transactions still fall on the same day.
        int i = 0;
        while (i < list.size()) {
            long day = Dates.startOfDay(list.get(i).happenedAt);
            long expense = 0;
            long income = 0;
            int j = i;
            // Only neighbouring entries are grouped, so the list must already be ordered by
            // happenedAt; two same-day entries split by another day would get two headers.
            while (j < list.size() && Dates.startOfDay(list.get(j).happenedAt) == day) {
                Transaction t = list.get(j);
                // type 1 为收入
                if (t.type == Transaction.TYPE_INCOME) {
                    // Amounts are summed in the list's own units, and any type other than 1 is
                    // counted as expense.
                    income += t.amount;
                } else {
                    expense += t.amount;
                }
                j++;
            }
            Row header = new Row();
            header.type = TYPE_HEADER;
            header.day = day;
            header.dayExpense = expense;
            header.dayIncome = income;
            rows.add(header);
            // The header goes in first and is followed by transaction rows for indices i through j
            // − 1 in their original order.
            for (int k = i; k < j; k++) {
                Row r = new Row();
                r.type = TYPE_TX;
                r.tx = list.get(k);
                rows.add(r);
            }
            i = j;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Header and placeholder rows have no transaction behind them and report −1.
        Row r = rows.get(position);
        return r.type == TYPE_TX ? r.tx.id : -1;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct row types defined above; ListView sizes its recycle
        // pools by this count.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers and the placeholder can't be selected or clicked; only transaction rows respond.
        return getItemViewType(position) == TYPE_TX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row = rows.get(position);
        if (row.type == TYPE_EMPTY) {
            // ListView recycles views only within the same view type, so a non-null convertView
            // here is already the inflated empty layout and needs no binding.
            return convertView != null ? convertView
                    : inflater.inflate(R.layout.item_empty, parent, false);
        }
        if (row.type == TYPE_HEADER) {
            HeaderHolder h;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_day_header, parent, false);
                h = new HeaderHolder();
                h.label = convertView.findViewById(R.id.day_label);
                h.total = convertView.findViewById(R.id.day_total);
                convertView.setTag(h);
            } else {
                h = (HeaderHolder) convertView.getTag();
            }
            h.label.setText(Dates.dayHeader(row.day));
            String totals;
            // Both totals are shown only when both are positive, and income alone when there is no
            // expense. Every other case shows the expense figure, so a day whose totals are both 0
            // reads as an expense of zero.
            if (row.dayExpense > 0 && row.dayIncome > 0) {
                totals = "支出 ¥" + Money.format(row.dayExpense) + " · 收入 ¥" + Money.format(row.dayIncome);
            } else if (row.dayIncome > 0) {
                totals = "收入 ¥" + Money.format(row.dayIncome);
            } else {
                totals = "支出 ¥" + Money.format(row.dayExpense);
            }
            h.total.setText(totals);
            return convertView;
        }
        TxHolder t;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_transaction, parent, false);
            t = new TxHolder();
            t.row = convertView.findViewById(R.id.tx_row);
            t.emoji = convertView.findViewById(R.id.tx_emoji);
            t.category = convertView.findViewById(R.id.tx_category);
            t.source = convertView.findViewById(R.id.tx_source);
            t.note = convertView.findViewById(R.id.tx_note);
            t.amount = convertView.findViewById(R.id.tx_amount);
            t.time = convertView.findViewById(R.id.tx_time);
            t.divider = convertView.findViewById(R.id.tx_divider);
            convertView.setTag(t);
        } else {
            t = (TxHolder) convertView.getTag();
        }

        Transaction tx = row.tx;
        t.emoji.setText(Category.emojiOf(tx.category, tx.type));

        // 类目图标圆底：品类主题色铺底
        GradientDrawable bubble = new GradientDrawable();
        bubble.setShape(GradientDrawable.OVAL);
        int color = Category.colorOf(tx.category, tx.type);
        // Keeps the category colour's RGB and replaces the alpha with 0x22 (about 13% opacity),
        // e.g. 0xFF4CAF50 → 0x224CAF50, giving a faint tint behind the emoji.
        bubble.setColor((color & 0x00FFFFFF) | 0x22000000);
        t.emoji.setBackground(bubble);
        t.category.setText(tx.category);

        // The source label is hidden for entries without a source and for manual entries; the note
        // is hidden when it is null or only whitespace.
        boolean hasSource = tx.source != null && !"manual".equals(tx.source);
        boolean hasNote = tx.note != null && !tx.note.trim().isEmpty();
        if (hasSource) {
            t.source.setVisibility(View.VISIBLE);
            t.source.setText(SourceLabels.shortLabel(tx.source));
        } else {
            t.source.setVisibility(View.GONE);
        }
        if (hasNote) {
            t.note.setVisibility(View.VISIBLE);
            t.note.setText(tx.note);
        } else {
            t.note.setVisibility(View.GONE);
        }

        t.amount.setText(Money.signed(tx.amount, tx.type));
        // Income uses the income colour and everything else uses the normal ink colour, matching
        // the sign that Money.signed gives.
        t.amount.setTextColor(context.getColor(
                tx.type == Transaction.TYPE_INCOME ? R.color.income : R.color.ink));

        t.time.setText(Dates.time(tx.happenedAt));
        // The tap is caught on the inner row view, and the id comes from the transaction bound
        // now; a null listener turns the tap into a no-op.
        t.row.setOnClickListener(v -> {
            if (listener != null) listener.onClick(tx.id);
        });

        // 分隔线统一隐藏
        t.divider.setVisibility(View.GONE);
        return convertView;
    }

    private static class HeaderHolder {
        TextView label, total;
    }

    private static class TxHolder {
        View row, divider;
        TextView emoji, category, source, note, amount, time;
    }
}
