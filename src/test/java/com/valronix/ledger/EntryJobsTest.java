/*
 * Drives the manual bookkeeping screens through their views under Robolectric: the keypad editor,
 * editing and deleting an entry, confirming captured payments in the editor or the pending list,
 * search filters and the home budget dialog. Helpers start an activity with an optional long id
 * extra, click views and then idle the main looper, and insert entries and captures straight into
 * LedgerDb as fixtures. The LedgerDb singleton is reset after each test so the next test begins
 * with its own database.
 */
package com.valronix.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.ui.AddActivity;
import com.valronix.ledger.ui.MainActivity;
import com.valronix.ledger.ui.PendingActivity;
import com.valronix.ledger.ui.SearchActivity;
import com.valronix.ledger.util.Dates;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    @After
    public void dropDb() throws Exception {
        java.lang.reflect.Field f = LedgerDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static LedgerDb db() { return LedgerDb.get(RuntimeEnvironment.getApplication()); }

    /**
     * A null extra starts the screen plain; "tx_id" opens an existing entry and "pending_id" opens
     * a capture.
     */
    private static <T extends Activity> T start(Class<T> c, String extra, long id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        if (extra != null) i.putExtra(extra, id);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Clicks in the given order, then idles once so that work posted by the last click runs before
     * the checks.
     */
    private static void tap(Activity a, int... ids) {
        for (int id : ids) a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Every fixture capture comes from the Alipay package with category 购物, and the body is reused
     * as autoKey so different bodies stay distinct. Returns the new capture id.
     */
    static long capture(String title, String body, long cents) {
        Capture c = new Capture();
        c.pkg = "com.eg.android.AlipayGphone";
        c.title = title;
        c.body = body;
        c.amount = cents;
        c.category = "购物";
        c.autoKey = body;
        c.occurredAt = System.currentTimeMillis();
        return db().insertCapture(c);
    }

    /** Job 2: the keypad, the type, a category and the note give a stored income; bad amounts are refused. */
    @Test
    public void addIncomeWithKeypad() {
        AddActivity a = start(AddActivity.class, null, 0);
        // Saving with no amount is refused with a toast.
        tap(a, R.id.add_save);
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());
        // Trace: 1 → "1", 2 → "12", dot → "12.", 5 → "12.5", the second dot changes nothing, back
        // → "12.". Had the second dot been accepted, back would have left "12.5". Choosing income
        // leaves the text as it is.
        tap(a, R.id.key_1, R.id.key_2, R.id.key_dot, R.id.key_5, R.id.key_dot, R.id.key_back, R.id.type_income);
        assertEquals("12.", ((TextView) a.findViewById(R.id.amount_input)).getText().toString());
        ((ViewGroup) a.findViewById(R.id.category_grid)).getChildAt(1).performClick();
        ((TextView) a.findViewById(R.id.note_input)).setText("奖金");
        // Confirming the date opens one more dialog, which is cancelled so the chosen date is
        // kept; the shown text is compared with the stored time afterwards.
        tap(a, R.id.time_row);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 0, 2);
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().cancel();
        String shown = ((TextView) a.findViewById(R.id.time_value)).getText().toString();
        tap(a, R.id.add_save);
        assertEquals("已记下", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        Transaction t = db().allTransactions().get(0);
        // "12." is saved as 1200 cents, and type 1 marks the income picked on the keypad.
        assertEquals(1200, t.amount);
        assertEquals(1, t.type);
        assertEquals(com.valronix.ledger.data.Category.INCOME.get(1).name, t.category);
        assertEquals("奖金", t.note);
        assertEquals("manual", t.source);
        assertEquals(shown, Dates.fullDateTime(t.happenedAt));

        AddActivity b = start(AddActivity.class, null, 0);
        ((TextView) b.findViewById(R.id.amount_input)).setText("1.2.3");
        tap(b, R.id.add_save);
        assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().allTransactions().size());
    }

    /** Job 3: an entry opens prefilled, an edit is saved over it, and delete asks and removes it. */
    @Test
    public void editThenDeleteEntry() {
        Transaction t = new Transaction();
        t.amount = 1250;
        t.category = "餐饮";
        t.happenedAt = System.currentTimeMillis();
        t.source = "manual";
        long id = db().insertTransaction(t);

        AddActivity a = start(AddActivity.class, "tx_id", id);
        assertEquals("12.50", ((TextView) a.findViewById(R.id.amount_input)).getText().toString());
        // The prefilled "12.50" is replaced by the first key, not appended to: 3 then 0 gives
        // 30.00, stored as 3000.
        tap(a, R.id.key_3, R.id.key_0, R.id.add_save);
        assertEquals(3000, db().getTransaction(id).amount);
        // The edit overwrote the entry instead of adding a row.
        assertEquals(1, db().allTransactions().size());

        AddActivity b = start(AddActivity.class, "tx_id", id);
        assertEquals(View.VISIBLE, b.findViewById(R.id.delete_btn).getVisibility());
        tap(b, R.id.delete_btn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db().getTransaction(id));
        assertTrue(b.isFinishing());
    }

    /** Job 4: confirming a capture in the editor books it and links the capture to the entry. */
    @Test
    public void confirmCaptureInEditor() {
        long cap = capture("支付宝", "付款 8.80 元", 880);
        AddActivity a = start(AddActivity.class, "pending_id", cap);
        // 880 cents is prefilled as "8.80".
        assertEquals("8.80", ((TextView) a.findViewById(R.id.amount_input)).getText().toString());
        tap(a, R.id.add_save);
        Transaction t = db().allTransactions().get(0);
        assertEquals(880, t.amount);
        assertEquals("alipay", t.source);
        assertEquals("支付宝", t.account);
        // Saving marks the capture with status 2 and records the new entry's id on it, linking the
        // two.
        assertEquals(2, db().getCapture(cap).status);
        assertEquals(t.id, db().getCapture(cap).txId);
    }

    /** Job 5: the pending list confirms, ignores and edits captures, then shows its empty view. */
    @Test
    public void pendingListConfirmIgnoreEdit() {
        long first = capture("支付宝", "付款 5.00 元", 500);
        long second = capture("支付宝", "付款 6.00 元", 600);
        PendingActivity a = start(PendingActivity.class, null, 0);
        ListView list = a.findViewById(R.id.pending_list);
        assertEquals("2", ((TextView) a.findViewById(R.id.pending_count)).getText().toString());

        // Editing opens the editor with the capture's id; the list order is not checked, so either
        // capture may be first.
        list.getAdapter().getView(0, null, list).findViewById(R.id.pending_edit).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), edit.getComponent().getClassName());
        long editedId = edit.getLongExtra("pending_id", 0);
        assertTrue(editedId == first || editedId == second);

        // The top item is read before confirming, because confirming takes it off the list.
        Capture top = (Capture) list.getAdapter().getItem(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.pending_confirm).performClick();
        assertEquals(2, db().getCapture(top.id).status);
        Transaction booked = db().allTransactions().get(0);
        assertEquals(top.amount, booked.amount);
        assertEquals("支付宝", booked.account);
        assertEquals("alipay", booked.source);

        // After the confirm, the remaining capture is at position 0; ignoring it sets status 3 and
        // books nothing.
        Capture rest = (Capture) list.getAdapter().getItem(0);
        list.getAdapter().getView(0, null, list).findViewById(R.id.pending_ignore).performClick();
        assertEquals(3, db().getCapture(rest.id).status);
        assertEquals(1, db().allTransactions().size());
        // With no captures left, the empty view is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.pending_empty).getVisibility());
    }

    /** Job 6: search filters by text, type and category, and a tapped result opens the entry. */
    @Test
    public void searchFiltersAndOpensEntry() {
        long lunch = book(0, 1800, "餐饮", "午饭");
        book(0, 5000, "购物", "午市");
        book(1, 900000, "工资", "");
        SearchActivity a = start(SearchActivity.class, null, 0);
        TextView count = a.findViewById(R.id.search_count);
        assertEquals("3 笔", count.getText().toString());
        ((EditText) a.findViewById(R.id.search_input)).setText("午");
        assertEquals("2 笔", count.getText().toString());
        ViewGroup cats = a.findViewById(R.id.search_categories);
        // The text filter still applies; expense plus the second category tile narrows it to 1,
        // and income leaves 0 with the empty view shown.
        tap(a, R.id.search_type_expense);
        cats.getChildAt(1).performClick();
        assertEquals("1 笔", count.getText().toString());
        tap(a, R.id.search_type_income);
        assertEquals("0 笔", count.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_empty).getVisibility());

        tap(a, R.id.search_type_all);
        ((EditText) a.findViewById(R.id.search_input)).setText("18.00");
        ListView list = a.findViewById(R.id.search_list);
        // The test taps the row at adapter position 1 and expects it to open the lunch entry by
        // tx_id.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.tx_row).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(AddActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(lunch, open.getLongExtra("tx_id", 0));
    }

    private static long book(int type, long cents, String category, String note) {
        Transaction t = new Transaction();
        t.type = type;
        t.amount = cents;
        t.category = category;
        t.note = note;
        t.happenedAt = System.currentTimeMillis();
        t.source = "manual";
        return db().insertTransaction(t);
    }

    /** Job 8: the budget dialog on home refuses a bad amount, sets a budget and clears it. */
    @Test
    public void budgetSetRejectClear() {
        Settings s = new Settings(RuntimeEnvironment.getApplication());
        // The onboarded flag is set before MainActivity starts, since the budget link is expected
        // on the home screen.
        s.setOnboarded();
        MainActivity a = start(MainActivity.class, null, 0);
        String[] inputs = {"abc", "300", ""};
        for (String text : inputs) {
            // Each pass opens a fresh dialog: "abc" is refused and the dialog stays open until the
            // test dismisses it, "300" is stored as 30000 cents, and empty input clears the
            // budget.
            a.findViewById(R.id.budget_link).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.budget_input)).setText(text);
            d.findViewById(R.id.budget_save).performClick();
            ShadowLooper.idleMainLooper();
            if (text.equals("abc")) {
                assertEquals("请输入正确的预算金额", ShadowToast.getTextOfLatestToast());
                assertTrue(d.isShowing());
                d.dismiss();
            } else if (text.equals("300")) {
                assertEquals(30000, s.budget());
            }
        }
        // The last input, the empty one, left the budget at 0.
        assertEquals(0, s.budget());
    }
}
