/*
 * Shows the payment captures that still wait for the user's decision, one row each, with category,
 * source and relative time, signed amount, raw notification text and recognition confidence.
 * setItems replaces the rows and refreshes the list. getView binds each row through a cached
 * Holder. Each row's ignore, edit and confirm buttons pass that row's Capture to the Listener
 * given to the constructor. sourceOf turns the capture's package name into a source key, which
 * SourceLabels.label turns into display text.
 */
package com.valronix.ledger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.SourceLabels;

import java.util.ArrayList;
import java.util.List;

/**
 * 待确认流水的列表适配器
 */
public class PendingAdapter extends BaseAdapter {

    /**
     * Each callback gets the exact Capture bound to the tapped row when getView last ran, not a
     * position, so later list changes don't shift which capture is reported.
     */
    public interface Listener {
        void onIgnore(Capture cap);

        void onEdit(Capture cap);

        void onConfirm(Capture cap);
    }

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The adapter keeps its own list; setItems copies the element references, so later edits to
     * the caller's list only show up after another setItems.
     */
    private final List<Capture> items = new ArrayList<>();
    private final Listener listener;

    public PendingAdapter(Context context, Listener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * A null list is treated as empty; notifyDataSetChanged makes the ListView query getCount and
     * getView again.
     */
    public void setItems(List<Capture> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The capture's own id is the row id, so ids follow the data rather than the row position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means no recycled row exists, so the layout is inflated and its views
        // are looked up once and stored in the tag; recycled rows reuse that Holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pending, parent, false);
            holder = new Holder();
            holder.emoji = convertView.findViewById(R.id.pending_emoji);
            holder.category = convertView.findViewById(R.id.pending_category);
            holder.meta = convertView.findViewById(R.id.pending_meta);
            holder.amount = convertView.findViewById(R.id.pending_amount);
            holder.raw = convertView.findViewById(R.id.pending_raw);
            holder.confidence = convertView.findViewById(R.id.pending_confidence);
            holder.ignore = convertView.findViewById(R.id.pending_ignore);
            holder.edit = convertView.findViewById(R.id.pending_edit);
            holder.confirm = convertView.findViewById(R.id.pending_confirm);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // final so the click lambdas below can capture the row's capture.
        final Capture cap = items.get(position);
        holder.emoji.setText(Category.emojiOf(cap.category, cap.type));
        holder.category.setText(cap.category);

        String source = SourceLabels.label(sourceOf(cap.pkg));
        String time = Dates.relativeTime(cap.createdAt);
        holder.meta.setText(source + " · " + time);

        holder.amount.setText(Money.signed(cap.amount, cap.type));
        // type 1 为收入
        holder.amount.setTextColor(context.getColor(
                cap.type == Transaction.TYPE_INCOME ? R.color.income : R.color.ink));

        // Line breaks become spaces so a multi-line notification body fits on one line; an empty
        // or blank body falls back to the notification title, and the line is hidden when there is
        // still no text.
        String raw = cap.body == null ? "" : cap.body.replace('\n', ' ').trim();
        if (raw.isEmpty()) raw = cap.title;
        holder.raw.setText(raw);
        holder.raw.setVisibility(raw.isEmpty() ? View.GONE : View.VISIBLE);

        // The 0–1 confidence is shown as a rounded percent, e.g. 0.834 → 83.4 → 83%; scores of 0.8
        // and above get the accent colour.
        int pct = Math.round(cap.confidence * 100f);
        holder.confidence.setText("识别置信度 " + pct + "%");
        holder.confidence.setTextColor(context.getColor(
                cap.confidence >= 0.8f ? R.color.accent : R.color.ink_muted));

        // Click listeners are set again on every bind, because a recycled view would otherwise
        // still report the capture it showed before.
        holder.ignore.setOnClickListener(v -> listener.onIgnore(cap));
        holder.edit.setOnClickListener(v -> listener.onEdit(cap));
        holder.confirm.setOnClickListener(v -> listener.onConfirm(cap));
        return convertView;
    }

    /**
     * Checks run in order and the first match wins: WeChat needs the exact package name, the rest
     * match substrings or prefixes. A package containing both "alipay" and "bank" becomes
     * "alipay", and null or unmatched packages become "other".
     */
    private static String sourceOf(String pkg) {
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
     * Caches the row's views so that scrolling does not repeat the findViewById calls.
     */
    private static class Holder {
        TextView emoji, category, meta, amount, raw, confidence;
        TextView ignore, edit, confirm;
    }
}
