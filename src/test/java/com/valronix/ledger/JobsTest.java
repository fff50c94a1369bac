/*
 * Drives the app's screens under Robolectric against its real database: each test seeds rows
 * through LedgerDb, or flags through Settings, and builds an activity through its whole lifecycle.
 * It then reads the activity's views, the latest dialog, stored settings or database rows. The db
 * and expense helpers and the activities share one LedgerDb singleton bound to the test's
 * application. The after hook clears that singleton so the next test's first db() call binds to
 * the fresh application Robolectric makes for it.
 */
package com.valronix.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.ui.MainActivity;
import com.valronix.ledger.ui.StatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /** Each test gets a fresh app, so the database singleton is dropped after it. */
    @org.junit.After
    public void dropDb() throws Exception {
        // Reflection on the private static field: if it is renamed, getDeclaredField throws
        // NoSuchFieldException and every test fails in teardown. A null target is accepted by set
        // because the field is static.
        java.lang.reflect.Field f = LedgerDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Because the singleton is cleared after each test, the first call in a test decides which
     * application the database belongs to, and later calls, including the activities' own, get the
     * same object.
     */
    private static LedgerDb db() { return LedgerDb.get(RuntimeEnvironment.getApplication()); }

    /**
     * Inserts one expense (type 0) of the given cents with source "manual" and returns what
     * insertTransaction returns.
     */
    private static long expense(long cents, String category) {
        Transaction t = new Transaction();
        t.type = 0;
        t.amount = cents;
        t.category = category;
        // The tests rely on the row falling in the current month, since the home and statistics
        // screens total the month.
        t.happenedAt = System.currentTimeMillis();
        t.createdAt = t.happenedAt;
        t.source = "manual";
        return db().insertTransaction(t);
    }

    /** Job 1: the launcher start shows the month's expense and the welcome dialog. */
    @Test
    public void startShowsHomeAndWelcome() {
        expense(1250, "餐饮");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView month = a.findViewById(R.id.summary_expense);
        // 1250 cents are shown as yuan with two decimals and the ¥ sign, so ¥12.50.
        assertEquals("¥12.50", month.getText().toString());
        // Nothing marks the user as onboarded in this test, so the welcome dialog must be the
        // latest one created and still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d != null && d.isShowing());
    }

    /** Job 1, returning user: a newer version shows the "updated" dialog with the notes and records the version. */
    @Test
    public void newerVersionShowsUpdatedNotes() {
        // Built over the same application the activity will use, so the flags written here are the
        // ones MainActivity reads, and lastSeenVersion read afterwards shows what it stored.
        com.valronix.ledger.data.Settings s = new com.valronix.ledger.data.Settings(RuntimeEnvironment.getApplication());
        s.setOnboarded();
        s.setLastSeenVersion("1.0.0");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The cast throws ClassCastException if the latest dialog is not an AlertDialog, so it
        // also checks the dialog kind.
        org.robolectric.shadows.ShadowAlertDialog d = org.robolectric.Shadows.shadowOf(
                (android.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(com.valronix.ledger.data.VersionInfo.notes(), d.getMessage().toString());
        // 2.1.0 is the version the test expects the app to record; ServerJobsTest expects the same
        // "v2.1.0" on the update prompt.
        assertEquals("2.1.0", s.lastSeenVersion());
    }

    /** Job 7: statistics for the month: expense, count and the ranking of categories. */
    @Test
    public void statsShowsMonthTotalsAndRanking() {
        // 1000 + 3000 cents give ¥40.00 over 2 rows, and 购物 with 3000 outranks 餐饮 with 1000.
        expense(1000, "餐饮");
        expense(3000, "购物");
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        assertEquals("¥40.00", ((TextView) a.findViewById(R.id.stats_expense)).getText().toString());
        assertEquals("2 笔", ((TextView) a.findViewById(R.id.stats_count)).getText().toString());
        android.view.ViewGroup rank = a.findViewById(R.id.rank_list);
        // The first child of the ranking is expected to be the category with the largest total.
        assertTrue(((TextView) rank.getChildAt(0)).getText().toString().contains("购物"));
    }

    /** Job 13: a pending transfer capture is offered on resume and booked as a transaction. */
    @Test
    public void transferPromptBooksCapture() {
        // Type 1 is expected to survive into the booked transaction, and 8800 cents into its
        // amount.
        Capture c = new Capture();
        c.pkg = "com.tencent.mm";
        c.title = "微信转账";
        c.body = "向你转账 88.00 元";
        c.amount = 8800;
        c.type = 1;
        c.occurredAt = System.currentTimeMillis();
        long id = db().insertCapture(c);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by one second lets work the activity posted on resume run,
        // delayed or not, before the dialog is fetched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main thread before the database is read.
        ShadowLooper.idleMainLooper();
        // Status 2 is what booking leaves on the capture.
        assertEquals(2, db().getCapture(id).status);
        // No other transaction was seeded, so the booked one is the only row.
        Transaction t = db().allTransactions().get(0);
        assertEquals(8800, t.amount);
        assertEquals(1, t.type);
    }
}
