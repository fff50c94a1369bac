/*
 * Runs the account and sync screens end to end under Robolectric against a stub ledger server,
 * launched as a separate JVM from stubs/LedgerServer.java. The stub starts once per class on a
 * free port. Its merged output is gathered into a shared list, which serves both as the readiness
 * signal and as the place tests read e-mail codes from. Most tests drive the real sign-in and mine
 * screens by typing and clicking, then poll with waitFor, which also drains the main looper so
 * that work posted there runs. After each test, once SyncManager is idle, the LedgerDb singleton
 * is cleared so the next test's application opens its own database.
 */
package com.valronix.ledger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.valronix.ledger.data.*;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.ui.AuthActivity;
import com.valronix.ledger.ui.SettingsActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Handle to the stub process; stopServer destroys whichever process start launched last.
     */
    private static Process server;
    static String base;
    /**
     * Every output line of the stub, appended by the reader thread while the test thread scans it;
     * a copy-on-write list lets code() iterate without a ConcurrentModificationException.
     */
    private static final List<String> out = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception { start(); }

    /** Starts the stub in stubs/ on a free port with the given options; other job tests share it. */
    static void start(String... options) throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed before the stub
        // starts, so the stub can bind that same port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // The java launcher runs the single source file directly, with the port as the first
        // argument and any options after it.
        List<String> cmd = new ArrayList<>(List.of("java", "stubs/LedgerServer.java", String.valueOf(port)));
        cmd.addAll(List.of(options));
        // Cleared so that a "listening" line or a code from an earlier stub cannot satisfy this
        // start.
        out.clear();
        // stderr is merged into stdout so one reader drains both streams and the child never
        // blocks on a full pipe.
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        CountDownLatch up = new CountDownLatch(1);
        // The reader keeps running for the life of the process, so lines printed later, such as
        // e-mail codes, keep arriving in out.
        new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) {
                    out.add(l);
                    // Only the first line containing "listening" matters; later matches count down
                    // a latch that is already at zero.
                    if (l.contains("listening")) up.countDown();
                }
            } catch (Exception ignored) { }
        }).start();
        // Class setup fails if the stub has not announced itself within 60 seconds.
        assertTrue(up.await(60, TimeUnit.SECONDS));
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    /** Each test gets a fresh app, so the database singleton is dropped after it. */
    @After
    public void dropDb() throws Exception {
        // A sync that is still running would keep using the old database after the reset, so the
        // reset waits until SyncManager is idle.
        waitFor(() -> !SyncManager.get().isRunning());
        // Clearing the private static instance makes the next LedgerDb.get build a database bound
        // to the next test's application.
        java.lang.reflect.Field f = LedgerDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static LedgerDb db() { return LedgerDb.get(RuntimeEnvironment.getApplication()); }
    /**
     * A new Settings on every call reads the persisted values, so it sees whatever the app code
     * wrote.
     */
    static Settings settings() { return new Settings(RuntimeEnvironment.getApplication()); }

    /**
     * Polls every 20 ms for up to 15 seconds and fails with "timed out" past that. Each round
     * idles the main looper, which is how callbacks posted to the main thread, including the one
     * that fills sync()'s reference, get to run.
     */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String code(String email) {
        // Looks for a stub line "[email code] <email> -> …" and keeps the first six characters
        // after the arrow, so "-> 123456…" yields "123456". It returns null until the stub has
        // printed that line, which is why callers poll it, and the first matching line wins.
        for (String l : out) if (l.startsWith("[email code] " + email + " -> ")) return l.split(" -> ")[1].substring(0, 6);
        return null;
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * dirty=true marks an entry that still has to be pushed; dirty=false stands for an entry that
     * was already synced.
     */
    private static void expense(long cents, boolean dirty) {
        Transaction t = new Transaction();
        t.amount = cents;
        t.category = "餐饮";
        t.happenedAt = System.currentTimeMillis();
        t.dirty = dirty;
        db().insertTransaction(t);
    }

    /**
     * Returns "<ok> <message>", for example "true 已同步"; waitFor pumps the looper until the
     * callback has stored the result.
     */
    private static String sync() throws InterruptedException {
        AtomicReference<String> r = new AtomicReference<>();
        SyncManager.get().syncAsync(RuntimeEnvironment.getApplication(), (ok, m) -> r.set(ok + " " + m));
        waitFor(() -> r.get() != null);
        return r.get();
    }

    /** Registers on the sign-in screen: server field, e-mail code from the stub's stdout, submit. */
    static void signUp(String email) throws InterruptedException {
        // Sign-up goes to whatever address the server field holds, which signInRegistersAndLogsIn
        // then expects to be saved as the server URL.
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        a.findViewById(R.id.auth_logo).performLongClick();
        type(a, R.id.auth_server, base);
        click(a, R.id.auth_tab_register);
        type(a, R.id.auth_email, email);
        click(a, R.id.auth_send_code);
        // The code exists only after the stub has handled the send-code request and logged it.
        waitFor(() -> code(email) != null);
        type(a, R.id.auth_code, code(email));
        type(a, R.id.auth_password, "secret1");
        click(a, R.id.auth_submit);
        // Finishing is the sign of a successful registration; the later idle wait keeps any
        // follow-up sync from overlapping the caller's next steps.
        waitFor(a::isFinishing);
        waitFor(() -> !SyncManager.get().isRunning());
    }

    /**
     * Does not touch the server field, so the address must already be saved, either by signUp or
     * by setServerUrl.
     */
    private static AuthActivity login(String email, String password) {
        AuthActivity a = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(a, R.id.auth_email, email);
        type(a, R.id.auth_password, password);
        click(a, R.id.auth_submit);
        return a;
    }

    /** Job 9: register with an e-mail code, log in again, and "use without account" just closes. */
    @Test
    public void signInRegistersAndLogsIn() throws Exception {
        signUp("ann@example.com");
        assertEquals(base, settings().serverUrl());
        // The token from registration; a later login has to replace it with a different one.
        String first = settings().token();
        assertFalse(first.isEmpty());
        assertEquals("ann@example.com", new AccountStore(RuntimeEnvironment.getApplication()).list().get(0).email);
        AuthActivity a = login("ann@example.com", "secret1");
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotEquals(first, settings().token());
        AuthActivity b = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The local-use button finishes at once with no network call, which is why the check comes
        // right after the click without waiting.
        click(b, R.id.auth_local);
        assertTrue(b.isFinishing());
    }

    /** Job 9: bad e-mail and short password are refused on the screen, wrong password and code by the server. */
    @Test
    public void signInRefusals() throws Exception {
        // login() never fills the server field, so the stub address is saved directly.
        settings().setServerUrl(base);
        AuthActivity a = login("nobody@", "secret1");
        // Format checks run on the screen before any request, so the error text is already set
        // without waiting.
        assertEquals("请输入正确的邮箱地址", text(a, R.id.auth_error));
        type(a, R.id.auth_email, "nobody@example.com");
        type(a, R.id.auth_password, "123");
        click(a, R.id.auth_submit);
        assertEquals("密码至少 6 位", text(a, R.id.auth_error));
        type(a, R.id.auth_password, "secret1");
        click(a, R.id.auth_submit);
        // The JDK's HttpURLConnection (not Android's) hands back no body for a 401 in streaming mode.
        waitFor(() -> text(a, R.id.auth_error).matches("邮箱或密码错误|请求失败（401）"));
        click(a, R.id.auth_tab_register);
        click(a, R.id.auth_send_code);
        waitFor(() -> code("nobody@example.com") != null);
        // Types a code that is sure to differ from the real one: "111111" when the real code
        // happens to be "000000", otherwise "000000".
        type(a, R.id.auth_code, code("nobody@example.com").equals("000000") ? "111111" : "000000");
        click(a, R.id.auth_submit);
        waitFor(() -> text(a, R.id.auth_error).equals("验证码错误或已过期"));
        // None of the refused attempts stored a session.
        assertFalse(settings().isLoggedIn());
    }

    /** Job 10: the mine page counts the month, exports a CSV, clears server then local data, logs out. */
    @Test
    public void minePageExportsClearsAndLogsOut() throws Exception {
        signUp("mia@example.com");
        // Two unsynced expenses in the current month; opening the page starts a sync, which the
        // next wait lets finish.
        expense(1250, true);
        expense(300, true);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> !SyncManager.get().isRunning());
        assertEquals("2", text(a, R.id.mine_count));

        click(a, R.id.row_export);
        // Export goes through the create-document picker; the test answers it with a Uri for a
        // temp file.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File f = File.createTempFile("ledger", ".csv");
        f.deleteOnExit();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The CSV is written asynchronously, so the test waits until the file has content.
        waitFor(() -> f.length() > 0);
        String csv = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Cents are written with two decimals: 1250 becomes "12.50" and 300 becomes "3.00".
        assertTrue(csv, csv.contains("餐饮,12.50,") && csv.contains("餐饮,3.00,"));

        click(a, R.id.row_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> db().allTransactions().isEmpty());
        assertEquals("true 已同步", sync()); // nothing comes back: the server was cleared too

        // In the logout dialog the test takes the neutral button; idling the looper lets its
        // handler finish before the checks.
        click(a, R.id.row_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(settings().isLoggedIn());
        // With no session left, the account row falls back to the sign-in prompt.
        assertEquals("登录 / 注册", text(a, R.id.account_title));
    }

    /** Job 16: opening the mine page pushes local entries; after the phone is cleared "sync now" pulls them back. */
    @Test
    public void syncPushesAndPulls() throws Exception {
        signUp("sam@example.com");
        expense(1250, true);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> !SyncManager.get().isRunning());
        // Opening the page pushed the dirty entry, so nothing is left pending.
        assertEquals(0, db().pendingSyncCount());
        // Only the phone's copy is wiped; the server still holds the entry for "sync now" to pull
        // back.
        db().clearAll();
        click(a, R.id.row_sync);
        waitFor(() -> "已同步，共 1 笔账目".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1250, db().allTransactions().get(0).amount);
    }

    /** Job 16: a token the server does not know is refused (401): session dropped, entries stay unsynced. */
    @Test
    public void syncWithUnknownTokenLogsOut() throws Exception {
        settings().setServerUrl(base);
        // A token the stub never issued; the other session arguments play no part in this test.
        settings().saveSession("unknown-token", 7, "x@example.com", "");
        expense(500, true);
        assertEquals("false 登录已过期，请重新登录", sync());
        assertFalse(settings().isLoggedIn());
        // The refused sync leaves the entry waiting for the next push.
        assertEquals(1, db().pendingSyncCount());
    }

    /** Job 16: after App migrates a legacy server address, entries already synced are pushed again. */
    @Test
    public void migrationPushesEverythingAgain() throws Exception {
        signUp("max@example.com");
        // Marked clean, as if it had already been synced to the old server.
        expense(700, false);
        settings().setServerUrl("http://10.178.50.72:8787");
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals(Settings.DEFAULT_SERVER, settings().serverUrl());
        assertEquals(1, db().pendingSyncCount());
        // The stub address replaces the default before syncing, so the re-push reaches the stub.
        settings().setServerUrl(base);
        sync();
        // After the push, the local wipe and the next sync show that the entry really reached the
        // server: one entry comes back.
        db().clearAll();
        assertEquals("true 已同步，共 1 笔账目", sync());
    }
}
