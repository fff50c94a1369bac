/*
 * Exercises automatic bookkeeping under Robolectric: the auto settings page, parsing of payment
 * notifications by AutoLedgerService, the app's own notices, the guardian alarm, the foreground
 * keep-alive service, the 4x2 widget and launcher shortcuts. No server is involved. Access is
 * granted by writing the secure setting that NotificationAccess.isEnabled reads and by granting
 * POST_NOTIFICATIONS. Notifications are fed by calling onNotificationPosted directly instead of
 * going through the system. The LedgerDb singleton is reset after each test so the next test's
 * application gets its own database.
 */
package com.valronix.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.valronix.ledger.auto.AutoKeepAliveService;
import com.valronix.ledger.auto.AutoLedgerService;
import com.valronix.ledger.auto.NotificationHelper;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.ui.AddActivity;
import com.valronix.ledger.ui.AutoActivity;
import com.valronix.ledger.ui.MainActivity;
import com.valronix.ledger.ui.PendingActivity;
import com.valronix.ledger.widget.LedgerWidget4x2Provider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoJobsTest {

    /**
     * Clears the private static instance so the next LedgerDb.get binds to the next test's
     * application.
     */
    @After
    public void dropDb() throws Exception {
        java.lang.reflect.Field f = LedgerDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static LedgerDb db() { return LedgerDb.get(app()); }

    /** Grants notification access the way the system records it. */
    private static void grantAccess() {
        // A single entry in the full flattened form; NotificationAccess.isEnabled unflattens each
        // ':'-separated part and compares it with AutoLedgerService's component.
        android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app(), AutoLedgerService.class).flattenToString());
        // Lets the app's notices be posted, so tests can count them on the shadow
        // NotificationManager.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Wraps a title/text notification in a StatusBarNotification with id 1, no tag, uid and pid 0,
     * the current user and the present time. Every call uses the same id, so repeated posts differ
     * only in content and time.
     */
    private static void post(AutoLedgerService service, String pkg, String title, String text) {
        Notification n = new Notification.Builder(app(), "x")
                .setContentTitle(title).setContentText(text).build();
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n,
                android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** Job 11: the auto page's switches are stored, and with access granted it starts the keep-alive service. */
    @Test
    public void autoPageSwitchesPersist() {
        grantAccess();
        AutoActivity a = Robolectric.buildActivity(AutoActivity.class).setup().get();
        // With access granted, creating the auto page starts the keep-alive service; this is the
        // first service it starts.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(AutoKeepAliveService.class.getName(), service.getComponent().getClassName());
        int[] ids = {R.id.switch_import, R.id.switch_wechat, R.id.switch_alipay, R.id.switch_bank, R.id.switch_notify};
        // Every switch starts checked, and one click turns it off.
        for (int id : ids) {
            CompoundButton s = a.findViewById(id);
            assertTrue(s.isChecked());
            s.performClick();
        }
        // A fresh Settings reads the stored values, which shows that the clicks were persisted and
        // not just shown.
        Settings st = new Settings(app());
        assertFalse(st.autoImport() || st.sourceWechat() || st.sourceAlipay() || st.sourceBank() || st.notifyAuto());
    }

    /** Job 12: a payment notification books an entry, a repeat is skipped, a transfer waits, notices are posted. */
    @Test
    public void paymentNotificationCapture() {
        grantAccess();
        AutoLedgerService service = Robolectric.buildService(AutoLedgerService.class).create().get();
        post(service, "com.tencent.mm", "微信支付", "已支付¥25.80 瑞幸咖啡");
        // An identical second post must not book a second entry.
        post(service, "com.tencent.mm", "微信支付", "已支付¥25.80 瑞幸咖啡");
        assertEquals(1, db().allTransactions().size());
        Transaction t = db().allTransactions().get(0);
        // "¥25.80" is stored in cents as 2580, and the WeChat package maps to source "wechat".
        assertEquals(2580, t.amount);
        assertEquals("wechat", t.source);

        // An incoming transfer is held as a pending capture instead of being booked: 66.00 becomes
        // 6600.
        post(service, "com.eg.android.AlipayGphone", "支付宝", "向你转账 66.00 元，已到账");
        Capture pending = db().pendingCaptures().get(0);
        assertEquals(6600, pending.amount);
        assertEquals(1, db().allTransactions().size());
        // Two notices exist after the booked payment and the held transfer.
        assertEquals(2, shadowOf(notifications()).getAllNotifications().size());

        // With the Alipay source switched off, an Alipay payment is dropped, so the pending count
        // stays at 1.
        new Settings(app()).setSourceAlipay(false);
        post(service, "com.eg.android.AlipayGphone", "支付宝", "你已成功付款12.00元");
        assertEquals(1, db().pendingCaptures().size());
    }

    /** Entry, pending and guardian notices keep apart: none replaces another. */
    @Test
    public void noticesDoNotReplaceEachOther() {
        // Only the permission is granted; these notices are posted directly through
        // NotificationHelper.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Transaction t = new Transaction();
        t.id = 1001;
        t.category = "餐饮";
        NotificationHelper.notifyGuardian(app(), "自动记账可能已停止", "去看看");
        NotificationHelper.notifyAuto(app(), t);
        // Two pending notices that differ in their first argument, 1 and 7100, must not clash with
        // each other or with the guardian and entry notices, so four notices remain.
        NotificationHelper.notifyPending(app(), 1, 0, "餐饮", 100);
        NotificationHelper.notifyPending(app(), 7100, 0, "餐饮", 100);
        assertEquals(4, shadowOf(notifications()).getAllNotifications().size());
    }

    /** Job 14: the guardian alarm scheduled at start warns once about lost access, not again the same day. */
    @Test
    public void guardianWarnsOncePerReason() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The guardian alarm is scheduled when the app starts; its saved broadcast intent is
        // replayed by hand as one tick.
        Intent tick = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        app().sendBroadcast(tick);
        ShadowLooper.idleMainLooper();
        Settings s = new Settings(app());
        // No notification access is granted in this test, so the tick records "access" as the
        // reason and posts the notice with id 9100.
        assertEquals("access", s.guardianReason());
        long first = s.guardianNotifyAt();
        assertNotNull(shadowOf(notifications()).getNotification(9100));
        // The clock is moved on one hour, still the same day, and the tick runs again; an
        // unchanged guardianNotifyAt shows that no second warning was issued.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.HOURS);
        app().sendBroadcast(tick);
        ShadowLooper.idleMainLooper();
        assertEquals(first, s.guardianNotifyAt());
    }

    /** Job 15: the keep-alive service runs in the foreground with its ongoing notification. */
    @Test
    public void keepAliveRunsInForeground() {
        AutoKeepAliveService.start(app());
        // start() only records a service intent; building the service with it and calling
        // startCommand with flags 0 and startId 1 actually runs it.
        Intent started = shadowOf(app()).getNextStartedService();
        AutoKeepAliveService s = Robolectric.buildService(AutoKeepAliveService.class, started)
                .create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertNotNull(n);
        // The foreground notice has to be ongoing, so the user cannot swipe it away while the
        // service runs.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(s).isStoppedBySelf());
    }

    /** Job 21: a placed 4x2 widget shows the month, today and the pending count. */
    @Test
    public void widgetShowsTotals() {
        Transaction t = new Transaction();
        t.amount = 4200;
        t.category = "餐饮";
        // Dated now, so 4200 cents counts toward both the month and today: "¥42.00" in each field.
        t.happenedAt = System.currentTimeMillis();
        db().insertTransaction(t);
        Capture c = new Capture();
        c.amount = 100;
        c.autoKey = "k";
        // One capture in its default state is counted as pending: "待确认 1".
        db().insertCapture(c);
        // createWidget places the provider's widget and has it render, so the views can be read
        // back.
        int id = shadowOf(AppWidgetManager.getInstance(app()))
                .createWidget(LedgerWidget4x2Provider.class, R.layout.widget_ledger_4x2);
        View v = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
        assertEquals("¥42.00", ((TextView) v.findViewById(R.id.widget_month_expense)).getText().toString());
        assertEquals("¥42.00", ((TextView) v.findViewById(R.id.widget_today_expense)).getText().toString());
        assertEquals("待确认 1", ((TextView) v.findViewById(R.id.widget_pending)).getText().toString());
    }

    /** Job 22: the launcher shortcuts reach the editor and the pending list through MainActivity. */
    @Test
    public void shortcutsOpenTheirScreens() {
        String[][] cases = {{"expense", AddActivity.class.getName()}, {"pending", PendingActivity.class.getName()}};
        for (String[] c : cases) {
            // The shortcut_type extra decides which screen MainActivity forwards to; each case
            // checks the next activity started.
            Intent i = new Intent(app(), MainActivity.class).putExtra("shortcut_type", c[0]);
            MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(c[1], next.getComponent().getClassName());
        }
    }
}
