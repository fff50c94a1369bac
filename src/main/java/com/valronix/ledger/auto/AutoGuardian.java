/*
 * Checks on a timer that automatic bookkeeping still works, and posts a notification when
 * something looks broken. schedule sets a repeating inexact alarm whose broadcast reaches
 * AutoGuardianReceiver, which calls run. run gives up when the feature is disabled, then checks
 * notification access, the listener connection and the time of the last notification read, in that
 * order. notifyOnce uses a reason and timestamp stored in Settings to throttle warnings.
 */
package com.valronix.ledger.auto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.valronix.ledger.data.Settings;
import com.valronix.ledger.util.NotificationAccess;

/**
 * 自动记账“不掉线”守护：定时检查通知使用权、监听连接和最近通知记录，异常时提示。
 */
public final class AutoGuardian {

    /**
     * Action set on the alarm's broadcast intent that AutoGuardianReceiver receives.
     */
    public static final String ACTION_TICK = "com.valronix.ledger.GUARDIAN_TICK";

    private static final long INTERVAL_MS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    // 监听断开超过 6 小时仍未恢复再提示。
    private static final long LISTENER_STALE_MS = 6L * 60L * 60L * 1000L;
    // 连续 3 天无通知时提示。
    private static final long NOTIFICATION_STALE_MS = 3L * 24L * 60L * 60L * 1000L;
    /**
     * A warning for the same reason is not posted again within 24 hours.
     */
    private static final long NOTIFY_COOLDOWN_MS = 24L * 60L * 60L * 1000L;

    private AutoGuardian() {}

    /**
     * Uses request code 0 with FLAG_UPDATE_CURRENT, so each call yields an equal PendingIntent and
     * replaces the existing alarm instead of adding another; the first tick comes one interval
     * after the call. Failures are swallowed.
     */
    public static void schedule(Context context) {
        if (context == null) return;
        if (!new Settings(context).autoEnabled()) return;
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent intent = new Intent(context, AutoGuardianReceiver.class).setAction(ACTION_TICK);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + INTERVAL_MS, INTERVAL_MS, pi);
        } catch (Exception ignored) {}
    }

    public static void run(Context context) {
        if (context == null) return;
        Settings settings = new Settings(context);
        if (!settings.autoEnabled()) return;

        // The keep-alive service is restarted only while access is granted; without access the
        // later checks can't succeed, so run warns and stops there.
        boolean access = NotificationAccess.isEnabled(context);
        if (access) AutoKeepAliveService.start(context);
        long now = System.currentTimeMillis();
        if (!access) {
            notifyOnce(context, settings, "access", "通知使用权已关闭",
                    "自动记账无法读取支付通知。点此重新开启，避免漏记。");
            return;
        }

        // A rebind is requested on every tick while disconnected, but a warning needs more than 6
        // hours since the last recorded connection; a time of 0, meaning none recorded, never
        // warns.
        if (!AutoLedgerService.isConnected()) {
            AutoLedgerService.requestRebind(context);
            long lastConnect = settings.lastListenerAt();
            if (lastConnect > 0 && now - lastConnect > LISTENER_STALE_MS) {
                notifyOnce(context, settings, "listener", "自动记账监听服务未连接",
                        "监听服务已被系统断开。点此检查通知使用权，或重新打开轻账恢复。");
            }
        }

        long lastNotification = settings.lastNotificationAt();
        // For example, a last notification 73 hours ago exceeds the 72-hour limit and warns; 0
        // means nothing has been recorded yet, and no warning is given.
        if (lastNotification > 0 && now - lastNotification > NOTIFICATION_STALE_MS) {
            notifyOnce(context, settings, "quiet", "自动记账很久没收到通知了",
                    "最近 3 天没有读到任何通知。如果最近有支付没记上，请检查通知使用权和电池白名单。");
        }
    }

    private static void notifyOnce(Context context, Settings settings, String reason,
                                   String title, String body) {
        // Only the last reason is stored, so a different reason always gets through and replaces
        // it; an "access" warning followed 15 minutes later by a "quiet" one posts both. The time
        // is saved before posting.
        long now = System.currentTimeMillis();
        if (reason.equals(settings.guardianReason())
                && now - settings.guardianNotifyAt() < NOTIFY_COOLDOWN_MS) return;
        settings.setGuardianNotify(now, reason);
        String suffix = isBatteryWhitelisted(context) ? "" : "\n建议把轻账加入电池白名单，减少后台被清理。";
        NotificationHelper.notifyGuardian(context, title, body + suffix);
    }

    /**
     * Any failure, or a missing PowerManager, counts as not whitelisted, so the advice suffix is
     * added.
     */
    public static boolean isBatteryWhitelisted(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Matches the lower-cased manufacturer name by substring, and the first match wins; an unknown
     * or missing name gets the generic text.
     */
    public static String autostartLabel() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (m.contains("xiaomi") || m.contains("redmi")) return "小米：需在安全中心手动允许";
        if (m.contains("huawei") || m.contains("honor")) return "华为：需在手机管家中手动允许";
        if (m.contains("oppo") || m.contains("oneplus")) return "OPPO：需在电池设置中手动允许";
        if (m.contains("vivo") || m.contains("iqoo")) return "vivo：需在后台高耗电中手动允许";
        return "不同厂商需手动确认";
    }
}
