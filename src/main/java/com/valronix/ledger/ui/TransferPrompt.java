/*
 * The transfer prompt: on a screen's resume, the first pending capture that reads as a transfer is
 * offered for booking, ignoring or later. `done` runs after a capture was booked or ignored.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Money;

/** 转账类待确认的补确认弹窗。 */
public final class TransferPrompt {

    /**
     * Guards against stacking a second transfer dialog; the dialog's dismiss listener clears it.
     */
    private static boolean showingTransferPrompt;

    private TransferPrompt() {}

    public static boolean isShowing() { return showingTransferPrompt; }

    /**
     * 扫描待确认队列里有没有"转账"类 capture，有则弹窗补做一次确认。
     */
    public static void maybeShow(Activity activity, Runnable done) {
        // Only the first pending capture that matches the transfer keywords is offered each time.
        if (showingTransferPrompt || activity.isFinishing()) return;
        LedgerDb db = LedgerDb.get(activity);
        Capture target = null;
        for (Capture c : db.pendingCaptures()) {
            if (isTransferCapture(c)) { target = c; break; }
        }
        if (target == null) return;
        showTransferPrompt(activity, db, target, done);
    }

    /** 标题或正文含"转账 / 转入 / 转出"关键字的待确认 → 走这条路径 */
    private static boolean isTransferCapture(Capture c) {
        // Null title or body count as empty, so the keyword test never dereferences null.
        String joined = (c.title == null ? "" : c.title) + " "
                + (c.body == null ? "" : c.body);
        return joined.contains("转账") || joined.contains("转入") || joined.contains("转出");
    }

    private static void showTransferPrompt(Activity activity, LedgerDb db, Capture c, Runnable done) {
        showingTransferPrompt = true;
        // 16 dp converted to pixels, e.g. 44 px at density 2.75; half of it pads the top and the
        // label margin.
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);

        android.widget.LinearLayout box = new android.widget.LinearLayout(activity);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);

        TextView body = new TextView(activity);
        String src = sourceLabel(c.pkg);
        String noticeText = c.body == null ? "" : c.body.trim();
        // Trimmed notice text over 160 characters is cut to 160 plus an ellipsis, e.g. 200
        // characters shows the first 160.
        if (noticeText.length() > 160) noticeText = noticeText.substring(0, 160) + "…";
        body.setText("来自" + src + "的转账通知\n" + noticeText
                + "\n\n请确认金额和方向，确认后才写入账单。");
        body.setTextSize(11);
        body.setTextColor(activity.getColor(R.color.ink_soft));
        body.setLineSpacing(0, 1.25f);
        box.addView(body);

        TextView amtLbl = new TextView(activity);
        amtLbl.setText("金额（元）");
        amtLbl.setTextSize(11);
        amtLbl.setTextColor(activity.getColor(R.color.ink_muted));
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        box.addView(amtLbl, lp);

        EditText amt = new EditText(activity);
        amt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amt.setHint("请输入金额");
        amt.setTextSize(18);
        // The captured amount prefills the field only when positive; otherwise the hint shows.
        if (c.amount > 0) amt.setText(Money.format(c.amount));
        amt.setSelectAllOnFocus(true);
        box.addView(amt);

        android.widget.RadioGroup group = new android.widget.RadioGroup(activity);
        group.setOrientation(android.widget.RadioGroup.HORIZONTAL);
        android.widget.RadioButton rbOut = new android.widget.RadioButton(activity);
        rbOut.setText("转出（支出）");
        rbOut.setId(View.generateViewId());
        android.widget.RadioButton rbIn = new android.widget.RadioButton(activity);
        rbIn.setText("转入（收入）");
        rbIn.setId(View.generateViewId());
        group.addView(rbOut);
        group.addView(rbIn);
        // An income capture preselects the incoming option, matching the type written
        // below for that choice.
        if (c.type == Transaction.TYPE_INCOME) rbIn.setChecked(true); else rbOut.setChecked(true);
        box.addView(group);

        // The positive and negative buttons get null listeners here; the positive one is rewired
        // in `onShowListener`.
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("识别到一笔转账")
                .setView(box)
                .setPositiveButton("记入账单", null)
                .setNegativeButton("稍后", null)
                .setNeutralButton("忽略", (d, w) -> {
                    // "Ignore" sets the capture's status to 3 with no linked transaction, then
                    // repaints the counts.
                    db.setCaptureStatus(c.id, Capture.STATUS_IGNORED, 0);
                    done.run();
                })
                .create();
        // The click handler is replaced after show, because the builder's buttons always dismiss;
        // this way an invalid amount keeps the dialog open.
        dlg.setOnShowListener(d -> {
            android.widget.Button positive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(v -> {
                long amount = Money.parse(amt.getText().toString());
                // `Money.parse` results of zero or less are rejected, with the dialog left open.
                if (amount <= 0) {
                    Toast.makeText(activity, "请输入正确金额", Toast.LENGTH_SHORT).show();
                    return;
                }
                Transaction t = new Transaction();
                t.type = rbIn.isChecked() ? Transaction.TYPE_INCOME : Transaction.TYPE_EXPENSE;
                t.amount = amount;
                t.category = "人情";
                t.note = "转账";
                t.account = accountLabel(c.pkg);
                // The capture time is used when known; otherwise the current time.
                t.happenedAt = c.occurredAt > 0 ? c.occurredAt : System.currentTimeMillis();
                t.createdAt = System.currentTimeMillis();
                t.source = sourceKey(c.pkg);
                t.sourcePkg = c.pkg;
                long id = db.insertTransaction(t);
                // A non-positive insert id is treated as failure and leaves the capture untouched,
                // so it can be retried.
                if (id <= 0) {
                    Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The capture is linked to the new row with status 2, then a quiet sync pushes it
                // when sync is set up.
                db.setCaptureStatus(c.id, Capture.STATUS_CONFIRMED, id);
                com.valronix.ledger.sync.SyncManager.get().syncQuiet(activity);
                Toast.makeText(activity, "已记入账单", Toast.LENGTH_SHORT).show();
                dlg.dismiss();
                done.run();
            });
        });
        // Clearing the flag on dismiss covers every exit path: save, later, ignore and back.
        dlg.setOnDismissListener(d -> showingTransferPrompt = false);
        dlg.show();
    }

    /**
     * Two exact package names map to fixed keys. Any package containing "unionpay" in any case
     * maps to its own key, and everything else, null included, counts as a bank.
     */
    private static String sourceKey(String pkg) {
        if ("com.tencent.mm".equals(pkg)) return "wechat";
        if ("com.eg.android.AlipayGphone".equals(pkg)) return "alipay";
        if (pkg != null && pkg.toLowerCase().contains("unionpay")) return "unionpay";
        return "bank";
    }

    /**
     * `sourceLabel` and `accountLabel` apply the same package tests and return the same labels.
     */
    private static String sourceLabel(String pkg) {
        if ("com.tencent.mm".equals(pkg)) return "微信";
        if ("com.eg.android.AlipayGphone".equals(pkg)) return "支付宝";
        if (pkg != null && pkg.toLowerCase().contains("unionpay")) return "云闪付";
        return "银行卡";
    }

    private static String accountLabel(String pkg) {
        if ("com.tencent.mm".equals(pkg)) return "微信";
        if ("com.eg.android.AlipayGphone".equals(pkg)) return "支付宝";
        if (pkg != null && pkg.toLowerCase().contains("unionpay")) return "云闪付";
        return "银行卡";
    }

}
