/*
 * Lists pending captured payments and lets the user confirm, edit or ignore each one. Confirming
 * builds a Transaction from the capture and inserts it. Only when the insert succeeds does it mark
 * the capture confirmed with the new row id and start a quiet sync. Editing opens AddActivity with
 * the capture id, and ignoring marks the capture ignored. Every change, and every return to the
 * screen, reloads the list through refresh. refresh toggles the empty view and updates home-screen
 * widgets.
 */
package com.valronix.ledger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.adapter.PendingAdapter;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.widget.LedgerWidgetProvider;

import java.util.List;

public class PendingActivity extends BaseActivity {
    private LedgerDb db;
    private PendingAdapter adapter;
    private ListView list;
    private View empty;
    private TextView count;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_pending);
        db = LedgerDb.get(this);
        list = findViewById(R.id.pending_list);
        empty = findViewById(R.id.pending_empty);
        count = findViewById(R.id.pending_count);
        findViewById(R.id.pending_back).setOnClickListener(v -> finish());
        adapter = new PendingAdapter(this, new PendingAdapter.Listener() {
            @Override public void onConfirm(Capture c) { confirm(c); }
            // The edit screen receives the capture id as "pending_id". Any change it makes appears
            // when onResume reloads this list.
            @Override public void onEdit(Capture c) {
                Intent i = new Intent(PendingActivity.this, AddActivity.class);
                i.putExtra("pending_id", c.id);
                startActivity(i);
            }
            @Override public void onIgnore(Capture c) {
                // status 3: ignored
                db.setCaptureStatus(c.id, Capture.STATUS_IGNORED, 0);
                refresh();
                Toast.makeText(PendingActivity.this, "已忽略这笔", Toast.LENGTH_SHORT).show();
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * Reloading on each resume picks up captures confirmed or changed in AddActivity.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    private void refresh() {
        List<Capture> items = db.pendingCaptures();
        adapter.setItems(items);
        // The header count is always the size of the list just loaded, so it matches the rows
        // shown.
        count.setText(String.valueOf(items.size()));
        boolean hasItems = !items.isEmpty();
        list.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        empty.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        // Widgets are refreshed on every reload because confirming or ignoring changes the pending
        // set.
        LedgerWidgetProvider.updateAll(this);
    }

    /** 一键入账：把待办变成正式账目 */
    private void confirm(Capture c) {
        // The note is left empty and autoKey null. A capture with no positive occurredAt falls
        // back to the current time for happenedAt.
        Transaction t = new Transaction();
        t.type = c.type;
        t.amount = c.amount;
        t.category = c.category;
        t.note = "";
        t.account = accountOf(c.pkg);
        t.happenedAt = c.occurredAt > 0 ? c.occurredAt : System.currentTimeMillis();
        t.createdAt = System.currentTimeMillis();
        t.source = sourceOf(c.pkg);
        t.sourcePkg = c.pkg;
        t.autoKey = null;
        long id = db.insertTransaction(t);
        // A non-positive id counts as a failed insert. The capture's status is changed only on
        // success, so a failure leaves the capture pending and it can be retried.
        if (id > 0) {
            // status 2: confirmed, linked to the new transaction
            db.setCaptureStatus(c.id, Capture.STATUS_CONFIRMED, id);
            // The sync starts after the capture is linked to the transaction and before the list
            // reloads.
            SyncManager.get().syncQuiet(this);
            refresh();
            Toast.makeText(this, "已入账", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "入账失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order, so the first match wins. A package containing both "alipay" and "bank"
     * returns "alipay", and "com.cmbchina..." returns "bank" through its prefix. Null gives
     * "other".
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
     * Null gives the cash label, WeChat and Alipay get their own labels, and every other package
     * gets the bank-card label. That includes UnionPay and packages that sourceOf maps to "other".
     */
    private static String accountOf(String pkg) {
        if (pkg == null) return "现金";
        if (pkg.equals("com.tencent.mm")) return "微信";
        if (pkg.toLowerCase().contains("alipay")) return "支付宝";
        return "银行卡";
    }
}
