/*
 * Posts the app's notifications on two channels: a quiet one for entries recorded automatically
 * and for candidates awaiting confirmation, and a louder guardian one warning that automatic
 * capture may have stopped. On Android O and later, createChannel has to run before any posting,
 * because the builders name channel ids that must already exist. Each notify method first checks
 * canPost, then builds a PendingIntent to an activity, fills a builder and posts it under a
 * derived id. notifyAuto and notifyPending share baseBuilder for the quiet channel, while
 * notifyGuardian builds its own on the guardian channel.
 */
package com.valronix.ledger.auto;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.ui.AutoActivity;
import com.valronix.ledger.ui.MainActivity;
import com.valronix.ledger.ui.PendingActivity;
import com.valronix.ledger.util.Money;

/** 自动抓取后的通知发布。 */
public final class NotificationHelper {

    /**
     * Quiet channel id, used by baseBuilder on O and later.
     */
    public static final String CHANNEL_ID = "auto_ledger";
    public static final String GUARDIAN_CHANNEL_ID = "auto_guardian";

    private NotificationHelper() {}

    /** 创建通知渠道（幂等）。 */
    public static void createChannel(Context ctx) {
        // Channels exist only from API 26; below that, the builders set an equivalent priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Creating a channel whose id already exists only updates its name and description, so
        // calling this on every start is harmless.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, ctx.getString(R.string.auto_channel_name),
                NotificationManager.IMPORTANCE_LOW); // 低打扰：不发声、不震动
        ch.setDescription(ctx.getString(R.string.auto_channel_desc));
        ch.setShowBadge(false);
        ch.enableVibration(false);
        // A null sound removes the default tone, so this channel stays silent.
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);

        // Default importance lets warnings make sound and vibrate, unlike the quiet channel.
        NotificationChannel guardian = new NotificationChannel(
                GUARDIAN_CHANNEL_ID, "自动记账守护",
                NotificationManager.IMPORTANCE_DEFAULT);
        guardian.setDescription("通知使用权失效、监听断开或长时间没有收到通知时提醒");
        guardian.setShowBadge(true);
        guardian.enableVibration(true);
        nm.createNotificationChannel(guardian);
    }

    /** 发布“自动记账可能停止工作”的守护通知。 */
    public static void notifyGuardian(Context ctx, String title, String text) {
        // Without notification permission the warning is dropped with no other signal.
        if (!canPost(ctx)) return;
        Intent open = new Intent(ctx, AutoActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 9100 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every guardian
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 9100, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before O, default priority stands in for the guardian channel's importance.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, GUARDIAN_CHANNEL_ID)
                : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_DEFAULT);
        b.setSmallIcon(R.drawable.ic_stat_valronix)
                .setColor(0xFF2F6B4F)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setWhen(System.currentTimeMillis());
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The fixed id 9100 keeps at most one guardian notification; a new call replaces the shown
        // one, and setOnlyAlertOnce keeps that update from alerting again.
        if (nm != null) nm.notify(9100, b.build());
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions always
     * return true here.
     */
    public static boolean canPost(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** 发布自动入账通知（低打扰，不发声）。点击进入首页。 */
    public static void notifyAuto(Context ctx, Transaction t) {
        if (!canPost(ctx)) return;

        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every auto notification uses request code 100 and an Intent with no extras, so all of
        // them open the same main screen.
        PendingIntent pi = PendingIntent.getActivity(ctx, 100, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Type 1 is income; any other value gets the generic title.
        String title = t.type == Transaction.TYPE_INCOME
                ? "已自动记一笔收入"
                : "已自动记一笔";
        // An empty or null note falls back to the category, so the text then shows the category
        // twice, e.g. "餐饮 · 餐饮" followed by the amount.
        String note = (t.note != null && !t.note.isEmpty()) ? t.note : t.category;
        String money = "¥" + Money.format(t.amount);
        String text = t.category + " · " + note + "  " + money;

        // Title and text are applied here on top of the shared base; the expanded view adds
        // source, amount and category, and the action reuses pi, so tapping the button and tapping
        // the body do the same thing.
        Notification.Builder b = baseBuilder(ctx, title, text)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(
                        "来源：" + sourceName(t.source)
                                + "\n金额：" + money
                                + "\n分类：" + t.category + "　已记入轻账"))
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_stat_valronix),
                        "查看账本", pi).build());

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // 通知 id 由账目 id 派生
        if (nm != null) nm.notify((int) (1000 + (t.id % 1000)), b.build());
    }

    /**
     * 待确认通知：自动形成一笔「待确认」候选时，不真正入账，改由用户确认。
     * 点击或「去确认」都进入待确认列表页。
     * 通知 id 由待确认记录 id 派生。
     */
    public static void notifyPending(Context ctx, long pendingId, int type,
                                     String category, long amountFen) {
        if (!canPost(ctx)) return;
        // Unlike the other two, this Intent lacks CLEAR_TOP.
        Intent open = new Intent(ctx, PendingActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 200 is shared by all pending notifications; the list page opens without any
        // record id.
        PendingIntent pi = PendingIntent.getActivity(ctx, 200, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Same type convention as notifyAuto: 1 is income, anything else is expense.
        String kind = type == Transaction.TYPE_INCOME ? "收入" : "支出";
        String title = "识别到一笔" + kind + "，待确认";
        String text = category + "  ¥" + Money.format(amountFen) + "　点此确认";

        Notification.Builder b = baseBuilder(ctx, title, text)
                .setContentIntent(pi)
                .setContentTitle(title)
                .setContentText(category + "  ¥" + Money.format(amountFen))
                .setStyle(new Notification.BigTextStyle().bigText(
                        "自动识别结果需要你确认后才会入账。\n"
                                + category + "　¥" + Money.format(amountFen)))
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(ctx, R.drawable.ic_stat_valronix),
                        "去确认", pi).build());

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // pendingId 7 gives id 2007, and so does 1007, so the later one replaces the earlier.
        if (nm != null) nm.notify((int) (2000 + (pendingId % 1000)), b.build());
    }

    /** 构造渠道化 Builder 的公共底子：图标、低打扰渠道、自动消失。 */
    private static Notification.Builder baseBuilder(Context ctx, String title, String text) {
        // Before O, low priority gives the same low-interruption behaviour as the quiet channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID)
                : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_LOW);
        b.setSmallIcon(R.drawable.ic_stat_valronix)
                .setColor(0xFF2F6B4F)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setWhen(System.currentTimeMillis());
        return b;
    }

    /**
     * Maps a source code to its display label; null or any unknown code falls through to the
     * manual-entry label, and the equals calls on literals keep null from throwing.
     */
    private static String sourceName(String s) {
        if ("wechat".equals(s)) return "微信支付";
        if ("alipay".equals(s)) return "支付宝";
        if ("unionpay".equals(s)) return "云闪付";
        if ("bank".equals(s)) return "银行通知";
        return "手动记账";
    }
}
