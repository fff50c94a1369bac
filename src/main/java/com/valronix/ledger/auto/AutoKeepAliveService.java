/*
 * Foreground service that keeps automatic bookkeeping alive in the background behind a silent
 * ongoing notification. start uses startForegroundService on Android O and later and startService
 * before that. onCreate creates the channel, arms the guardian alarm and enters the foreground.
 * Each onStartCommand reads the auto setting again and either stops the service or returns
 * START_STICKY so the system restarts it. onTaskRemoved re-arms the alarm when the app's task is
 * swiped away.
 */
package com.valronix.ledger.auto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.valronix.ledger.R;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.ui.MainActivity;

/**
 * 后台常驻前台服务，保持自动记账运行；autoEnabled 为 false 时立即自停。
 */
public class AutoKeepAliveService extends Service {

    /**
     * A fixed id, so each startForeground call updates the same notification instead of adding a
     * new one.
     */
    private static final int NOTIFICATION_ID = 9001;
    private static final String CHANNEL = "auto_keepalive";

    /**
     * On O and later, a service started this way must call startForeground soon after it starts,
     * which onCreate and onStartCommand do; start failures are ignored.
     */
    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, AutoKeepAliveService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {}
    }

    public static void stop(Context context) {
        if (context == null) return;
        try {
            context.stopService(new Intent(context, AutoKeepAliveService.class));
        } catch (Exception ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On O and later the channel must exist before the notification that uses it is posted in
        // startForeground below.
        createChannel();
        AutoGuardian.schedule(this);
        try {
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Disabled means stop and START_NOT_STICKY, so the system does not bring the service back.
        if (!new Settings(this).autoEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Called again on every start request, so each startForegroundService call is matched
            // by a startForeground.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (Exception ignored) {}
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        AutoGuardian.schedule(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind to the service; it is only ever started.
        return null;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        // IMPORTANCE_LOW：无声，仅作为常驻通知
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "自动记账后台", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持自动记账在后台运行");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping the notification opens MainActivity; CLEAR_TOP brings an existing instance to
        // the front instead of stacking a new one.
        PendingIntent pi = PendingIntent.getActivity(this, 300, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
            // Before O there are no channels, so the low priority is set on the notification
            // itself.
            builder.setPriority(Notification.PRIORITY_LOW);
        }
        return builder.setSmallIcon(R.drawable.ic_stat_valronix)
                .setColor(0xFF2F6B4F)
                .setContentTitle("自动记账正在运行")
                .setContentText("微信 / 支付宝通知会在本机识别")
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
    }
}
