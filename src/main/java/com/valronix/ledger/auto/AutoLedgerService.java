/*
 * Turns payment notifications posted by other apps into ledger captures, and can book them
 * directly as transactions. onNotificationPosted merges the notification's text fields and hands
 * them to PaymentParser. It drops duplicates through LedgerDb, then either inserts a transaction
 * plus a linked capture or only a pending capture. Transfer text the parser cannot read falls back
 * to saveRawTransfer as a zero-amount pending capture. Static volatile flags shared by all callers
 * track the connection and throttle forceRebind, which onListenerDisconnected uses to recover the
 * binding.
 */
package com.valronix.ledger.auto;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.util.NotificationAccess;
import com.valronix.ledger.widget.LedgerWidgetProvider;

import java.security.MessageDigest;

/**
 * 通知监听服务，负责自动记账。
 *
 * 工作流程：
 *   1. 收到通知 -> 取出标题/正文
 *   2. 跳过自身包名、未开启自动记账等情况
 *   3. PaymentParser 解析出金额、收支方向、类目
 *   4. 写入 captures 表（自动入账或保留待确认）
 */
public class AutoLedgerService extends NotificationListenerService {

    /**
     * Minimum parser confidence for a non-transfer notification to be booked directly; below it
     * the capture stays pending.
     */
    private static final float AUTO_IMPORT_CONFIDENCE = 0.80f;
    /**
     * Set by the listener callbacks and read by the delayed check in forceRebind to decide whether
     * the component toggle is still needed.
     */
    private static volatile boolean connected = false;
    /**
     * Together with lastRebindAt, keeps forceRebind to one running sequence and to at most one
     * start per 4 seconds.
     */
    private static volatile boolean rebinding = false;
    private static volatile long lastRebindAt = 0L;

    public static boolean isConnected() { return connected; }

    /** 主动请求系统重新绑定这个监听服务。Android 7+ (API 24) 才有，低版本空操作。 */
    public static void forceRebind(Context ctx) {
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
        // 未授予通知访问权限时不重绑。
        if (!NotificationAccess.isEnabled(ctx)) return;
        long now = System.currentTimeMillis();
        synchronized (AutoLedgerService.class) {
            // The check and the claim share the class lock, so two concurrent callers cannot both
            // start a sequence; for example, a call at 0 ms starts one and a call at 3,000 ms
            // returns early.
            if (rebinding || now - lastRebindAt < 4_000) return;
            rebinding = true;
            lastRebindAt = now;
        }
        Context appContext = ctx.getApplicationContext();
        final ComponentName component = new ComponentName(appContext, AutoLedgerService.class);
        try {
            // The argument is a ComponentName, so this resolves to the platform's static
            // requestRebind, not the Context overload declared below.
            requestRebind(component);
        } catch (Exception ignored) {
        }
        // After 3.5 s, a connected listener ends the sequence. Otherwise the component is
        // disabled, re-enabled 1.2 s later, and a rebind is requested again. Each exit path clears
        // rebinding so later calls are not blocked.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (connected) {
                rebinding = false;
                return;
            }
            try {
                PackageManager pm = appContext.getPackageManager();
                // 仍未连接：先停用再启用组件，然后再次请求重绑。
                pm.setComponentEnabledSetting(component,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    try {
                        pm.setComponentEnabledSetting(component,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    } catch (Exception ignored) {
                    }
                    try { requestRebind(component); } catch (Exception ignored) {}
                    rebinding = false;
                }, 1_200L);
            } catch (Exception ignored) {
                // If disabling throws, the enabling step is never scheduled, so the flag has to be
                // cleared here.
                rebinding = false;
            }
        }, 3_500L);
    }

    /**
     * Delegates to forceRebind, so this overload is subject to the same API level, permission and
     * throttle checks.
     */
    public static void requestRebind(Context ctx) { forceRebind(ctx); }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
        // 记录监听服务的连接时间。
        new Settings(this).setLastListenerAt(System.currentTimeMillis());
        NotificationLog.add(this, "system", "监听服务", "已连接", "服务已连接");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        connected = false;
        // 断开后尝试重新绑定。
        forceRebind(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Notifications without a package or a Notification object carry nothing to parse.
        if (sbn == null || sbn.getNotification() == null) return;
        String pkg = sbn.getPackageName();
        if (pkg == null) return;
        // 忽略本应用自身的通知。
        if (pkg.equals(getPackageName())) return;

        Settings settings = new Settings(this);
        // The timestamp is written before the auto-enabled check, so it records every foreign
        // notification even when auto bookkeeping is off.
        settings.setLastNotificationAt(System.currentTimeMillis());
        if (!settings.autoEnabled()) return;
        if (!NotificationAccess.isEnabled(this)) return;

        Bundle extras = sbn.getNotification().extras;
        if (extras == null) return;

        String title = text(extras.getCharSequence(Notification.EXTRA_TITLE));
        String body = text(extras.getCharSequence(Notification.EXTRA_TEXT));
        String big = text(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        String sub = text(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // EXTRA_TEXT_LINES：多行通知，把每行都拼进正文。
        CharSequence[] lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        StringBuilder linesJoin = new StringBuilder();
        if (lines != null) {
            for (CharSequence line : lines) {
                if (line != null) linesJoin.append(line).append('\n');
            }
        }
        // Body first, then big text, sub text and each extra line, each on a new line; absent
        // fields come back as "" from text() and add nothing. Big text is also passed to the
        // parser separately.
        StringBuilder merged = new StringBuilder(body);
        if (!big.isEmpty()) merged.append("\n").append(big);
        if (!sub.isEmpty()) merged.append("\n").append(sub);
        if (linesJoin.length() > 0) merged.append("\n").append(linesJoin);
        body = merged.toString();

        String fullText = title + " " + body;
        if (interesting(pkg, fullText)) {
            NotificationLog.add(this, pkg, title, body, "收到通知");
        }

        long now = System.currentTimeMillis();
        // Falls back to the current time when the system reports no post time.
        long postedAt = sbn.getPostTime() > 0 ? sbn.getPostTime() : now;
        PaymentParser.Result parsed = PaymentParser.parse(pkg, title, body, big);
        if (parsed == null) {
            // With no parse result, transfer-like text is still kept as a pending capture;
            // otherwise only notifications that pass interesting() are logged as unrecognised.
            if (saveRawTransfer(settings, pkg, title, body, fullText, postedAt)) {
                NotificationLog.add(this, pkg, title, body, "待确认转账（未解析）");
            } else if (interesting(pkg, fullText)) {
                NotificationLog.add(this, pkg, title, body, "未识别");
            }
            return;
        }
        if (!settings.allowsSource(parsed.sourceKey)) {
            NotificationLog.add(this, pkg, title, body, "来源已关闭");
            return;
        }
        // Amounts outside 1 to 50,000,000 cents (500,000 yuan) are dropped without a log entry.
        if (parsed.amountCents <= 0 || parsed.amountCents > 50_000_000L) return;

        LedgerDb db = LedgerDb.get(this);
        // Skips the notification when a capture from the same package with the same amount and
        // type was made in the last 90 seconds, which catches one payment reported twice with
        // different wording.
        if (db.hasSimilarCapture(pkg, parsed.amountCents, parsed.type, now - 90_000)) {
            return;
        }
        // The key joins source, amount, type, the first 16 hex digits of the SHA-1 of title|body,
        // and a 10-minute bucket. For example, post times of 1,200,000 ms and 1,799,999 ms both
        // give bucket 2, while 1,800,000 ms gives 3.
        String autoKey = parsed.sourceKey + ":" + parsed.amountCents + ":" + parsed.type + ":"
                + hash(title + "|" + body).substring(0, 16) + ":" + (postedAt / 600_000L);
        if (db.captureExists(autoKey)) return;

        // Text that mentions a transfer always stays pending, whatever the confidence and the
        // auto-import setting.
        boolean transfer = fullText.contains("转账") || fullText.contains("转入") || fullText.contains("转出");
        boolean autoImport = !transfer && settings.autoImport()
                && parsed.confidence >= AUTO_IMPORT_CONFIDENCE;

        Capture cap = new Capture();
        cap.pkg = pkg;
        cap.title = truncate(title, 120);
        cap.body = truncate(body, 600);
        cap.amount = parsed.amountCents;
        cap.type = parsed.type;
        cap.category = parsed.category;
        cap.confidence = parsed.confidence;
        cap.occurredAt = postedAt;
        cap.createdAt = now;
        cap.autoKey = autoKey;
        // 1：已自动入账，0：待确认
        cap.status = autoImport ? Capture.STATUS_AUTO : Capture.STATUS_PENDING;

        if (autoImport) {
            Transaction tx = new Transaction();
            tx.type = parsed.type;
            tx.amount = parsed.amountCents;
            tx.category = parsed.category;
            tx.note = parsed.merchant;
            tx.account = accountOf(parsed.sourceKey);
            tx.happenedAt = postedAt;
            tx.createdAt = now;
            tx.source = parsed.sourceKey;
            tx.sourcePkg = pkg;
            tx.autoKey = autoKey;
            // A non-positive id is treated as a duplicate transaction. The capture is still stored
            // with status 4, so the notification leaves a row carrying its autoKey.
            long txId = db.insertTransaction(tx);
            if (txId <= 0) {
                // 4：重复账单
                cap.status = Capture.STATUS_DUPLICATE;
                db.insertCapture(cap);
                NotificationLog.add(this, pkg, title, body, "重复账单");
                return;
            }
            // The capture is linked to the new transaction before it is inserted.
            cap.txId = txId;
            long capId = db.insertCapture(cap);
            // If this insert fails, the transaction stays and the method returns before logging,
            // sync, the notice and the widget refresh.
            if (capId <= 0) return;
            NotificationLog.add(this, pkg, title, body, "自动入账");
            // 自动入账后静默同步。
            SyncManager.get().syncQuiet(this);
            if (settings.notifyAuto()) NotificationHelper.notifyAuto(this, tx);
        } else {
            long capId = db.insertCapture(cap);
            if (capId <= 0) return;
            NotificationLog.add(this, pkg, title, body, transfer ? "待确认转账" : "待确认");
            if (settings.notifyAuto()) {
                NotificationHelper.notifyPending(this, capId, parsed.type, parsed.category, parsed.amountCents);
            }
        }
        // Reached only after a capture row was stored; every earlier return skips the widget
        // refresh.
        LedgerWidgetProvider.updateAll(this);
    }

    /**
     * Stores a zero-amount, type 0 pending capture for transfer text the parser could not read,
     * and returns true only when a row was inserted. Its key has a "raw-transfer:" prefix and no
     * amount or type, so it cannot match a key built for parsed notifications.
     */
    private boolean saveRawTransfer(Settings settings, String pkg, String title, String body,
                                    String fullText, long postedAt) {
        if (!(fullText.contains("转账") || fullText.contains("转入") || fullText.contains("转出"))) {
            return false;
        }
        String sourceKey = transferSource(pkg, title);
        // A null source means the package and title matched no known payment app, so nothing is
        // stored.
        if (sourceKey == null || !settings.allowsSource(sourceKey)) return false;
        LedgerDb db = LedgerDb.get(this);
        String autoKey = "raw-transfer:" + sourceKey + ":"
                + hash(title + "|" + body).substring(0, 16) + ":" + (postedAt / 600_000L);
        if (db.captureExists(autoKey)) return false;

        Capture cap = new Capture();
        cap.pkg = pkg;
        cap.title = truncate(title, 120);
        cap.body = truncate(body, 600);
        cap.amount = 0;
        cap.type = Transaction.TYPE_EXPENSE;
        cap.category = "人情";
        cap.confidence = 0.35f;
        cap.occurredAt = postedAt;
        cap.createdAt = System.currentTimeMillis();
        cap.autoKey = autoKey;
        cap.status = Capture.STATUS_PENDING;
        return db.insertCapture(cap) > 0;
    }

    /**
     * The checks run in order, so the WeChat package maps to wechat even if its title mentions
     * 支付宝. Title checks let other packages map by title alone.
     */
    private static String transferSource(String pkg, String title) {
        String safeTitle = title == null ? "" : title;
        if ("com.tencent.mm".equals(pkg) || safeTitle.contains("微信")) return "wechat";
        if ((pkg != null && pkg.toLowerCase().contains("alipay")) || safeTitle.contains("支付宝")) return "alipay";
        if (pkg != null && pkg.toLowerCase().contains("unionpay")) return "unionpay";
        if (pkg != null && (pkg.toLowerCase().contains("bank")
                || pkg.toLowerCase().contains("ccb") || pkg.toLowerCase().contains("icbc"))) {
            return "bank";
        }
        return null;
    }

    /**
     * 判断这条通知要不要写入日志。
     * 包名是支付/通讯类必然放行；其它类型通知需要含有"支付/到账"等关键词才记录。
     */
    private static boolean interesting(String pkg, String text) {
        // Payment and messaging packages are always logged; any other package needs one of the
        // payment keywords in its text.
        String lower = pkg == null ? "" : pkg.toLowerCase();
        if (lower.equals("com.tencent.mm")
                || lower.contains("alipay")
                || lower.contains("unionpay")
                || lower.contains("bank")
                || lower.contains("wallet")
                || lower.contains("messaging")) return true;
        return text.contains("支付") || text.contains("转账") || text.contains("收款")
                || text.contains("到账") || text.contains("付款") || text.contains("消费")
                || text.contains("扣款");
    }

    /**
     * Null becomes "", so later concatenation never yields the text "null".
     */
    private static String text(CharSequence cs) { return cs == null ? "" : cs.toString(); }

    /**
     * Cuts to at most max characters; null becomes "".
     */
    private static String truncate(String value, int max) {
        if (value == null) return "";
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** 把通知来源 key 映射到默认账户名。 */
    private static String accountOf(String key) {
        if ("wechat".equals(key)) return "微信";
        if ("alipay".equals(key)) return "支付宝";
        if ("unionpay".equals(key)) return "云闪付";
        if ("bank".equals(key)) return "银行卡";
        return "其他";
    }

    /**
     * Returns the lower-case hex SHA-1 of the UTF-8 bytes. If the digest cannot be computed, it
     * returns the hex form of String.hashCode instead.
     */
    private static String hash(String input) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            byte[] out = d.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(input.hashCode());
        }
    }
}
