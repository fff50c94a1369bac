/*
 * Runs the app under Robolectric against the stub server. It is started once for the class with an
 * update package of unsigned bytes, version 999/9.9.9, notes and two inbox messages, and stopped
 * after all tests. Whatever the server keeps therefore lives across the test methods, while the
 * local database is dropped after each one. Helpers statically imported from AccountJobsTest
 * supply base, db, settings, signUp, waitFor, click and text. Checks on network-driven screens go
 * through waitFor, and each dialog is found by a view it contains, since several dialogs appear in
 * turn.
 */
package com.valronix.ledger;

import static com.valronix.ledger.AccountJobsTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.valronix.ledger.content.DailyQuote;
import com.valronix.ledger.sync.ApiClient;
import com.valronix.ledger.ui.*;
import com.valronix.ledger.update.ApkFileProvider;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Jobs 17-20 against the stub server, which offers an update package and two messages. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // Plain text rather than a signed package, which is what makes the manual update stop at
        // the signature check.
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), "not a signed package".getBytes());
        // "公告|第一条" is split at the bar into title and body and shown as "公告\n\n第一条"; "第二条" has no
        // title, so its content is the body alone.
        start("--apk", apk.getPath(), "--version-code", "999", "--version-name", "9.9.9",
                "--notes", "修复若干问题", "--message", "公告|第一条", "--message", "第二条");
    }

    @AfterClass
    public static void stopStub() { stopServer(); }

    /**
     * Borrows AccountJobsTest's teardown through a throwaway instance.
     */
    @After
    public void dropDatabase() throws Exception { new AccountJobsTest().dropDb(); }

    /**
     * Waits until the latest dialog is showing and holds the given view, then returns the latest
     * dialog again.
     */
    private static Dialog dialogWith(int id) throws InterruptedException {
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private static void capture(String body, int status) {
        // The value EntryJobsTest.capture returns is passed as the first argument of
        // setCaptureStatus.
        db().setCaptureStatus(EntryJobsTest.capture("支付宝", body, 100), status, 0);
    }

    /** Jobs 17-19 as a tab page starts them: update prompt at 100 ms, messages at 2.2 s, report at 2.8 s. */
    @Test
    public void tabPageOffersUpdateShowsMessagesAndReports() throws Exception {
        // a with status 1 and b with status 0 make the first report leave totals auto 1 and
        // pending 1.
        signUp("sam@example.com");
        capture("a", 1);
        capture("b", 0);
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class).setup().get();
        // Exactly 100 ms runs the update check but not the steps due at 2.2 s and 2.8 s.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Dialog update = dialogWith(R.id.update_now);
        assertEquals("v2.1.0  →  v9.9.9", ((TextView) update.findViewById(R.id.update_versions)).getText().toString());
        assertEquals("修复若干问题", ((TextView) update.findViewById(R.id.update_notes)).getText().toString());
        // Dismissing with "later" keeps the update dialog from being the latest when the messages
        // arrive.
        tap(update, R.id.update_later);

        // 100 + 2100 = 2200 ms, when the messages are due.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Dialog first = dialogWith(R.id.message_body);
        assertEquals("公告\n\n第一条", ((TextView) first.findViewById(R.id.message_body)).getText().toString());
        // Two messages are served, so the first is page 1 of 2.
        assertEquals("1 / 2", ((TextView) first.findViewById(R.id.message_page)).getText().toString());
        tap(first, R.id.message_action);
        Dialog second = ShadowDialog.getLatestDialog();
        // The last message's action reads 知道了.
        assertEquals("知道了", ((TextView) second.findViewById(R.id.message_action)).getText().toString());
        tap(second, R.id.message_action);
        String token = settings().token();
        // /api/messages returns only messages the user has not marked read, so an empty list shows
        // the app reported both as read. Call failures count as not yet.
        waitFor(() -> {
            try { return ApiClient.messages(base, token).getJSONArray("messages").length() == 0; }
            catch (Exception e) { return false; }
        });

        // 2200 + 600 = 2800 ms, when the report is due.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        waitFor(() -> totals(token).optInt("auto") == 1);
        assertEquals(1, totals(token).optInt("pending"));
        // A second report sends only what grew since the first.
        capture("c", 1);
        StatsReporter.reportAsync(a);
        waitFor(() -> totals(token).optInt("auto") == 2);
        assertEquals(1, totals(token).optInt("pending"));
    }

    private static JSONObject totals(String token) {
        // Posts five zero counters, matching the server's five stat keys, so totals come back
        // unchanged. On failure the empty object's optInt gives 0, which keeps waitFor waiting.
        try { return ApiClient.reportCaptureStats(base, token, new int[5]).getJSONObject("totals"); }
        catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Idles the main looper after the click so the handling it posted runs.
     */
    private static void tap(Dialog d, int id) { d.findViewById(id).performClick(); ShadowLooper.idleMainLooper(); }

    /** Job 17: the manual check downloads the package, whose foreign signature stops the install. */
    @Test
    public void manualUpdateRefusesForeignPackage() throws Exception {
        // This test does not sign up, so the server address is set directly for the update check.
        settings().setServerUrl(base);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a, R.id.row_check_update);
        tap(dialogWith(R.id.update_now), R.id.update_now);
        // The download finishes and the signature check then refuses the plain-text file.
        waitFor(() -> "安装包签名与当前应用不一致".equals(ShadowToast.getTextOfLatestToast()));
        File[] left = new File(a.getCacheDir(), "updates").listFiles();
        // The refused download must not remain in cache/updates.
        assertEquals(0, left.length);
    }

    /** Job 17: the installer's URI reads the package read-only; nothing outside cache/updates is served. */
    @Test
    public void apkProviderServesOnlyUpdates() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getCacheDir(), "updates");
        dir.mkdirs();
        File apk = new File(dir, "valronix-9.9.9.apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // A file beside the updates folder, which the provider must not serve.
        Files.write(new File(ctx.getCacheDir(), "secret.apk").toPath(), new byte[]{9});
        Uri uri = ApkFileProvider.uriFor(ctx, apk);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertEquals("application/vnd.android.package-archive", ctx.getContentResolver().getType(uri));
        // An encoded path escape, a file outside updates and a missing file must each give
        // FileNotFoundException.
        for (String path : new String[]{"updates/..%2Fsecret.apk", "secret.apk", "updates/missing.apk"}) {
            Uri bad = Uri.parse("content://" + ApkFileProvider.authority(ctx) + "/" + path);
            assertThrows(path, FileNotFoundException.class, () -> ctx.getContentResolver().openInputStream(bad));
        }
        // The URI is read-only: opening it for writing must throw SecurityException.
        assertThrows(SecurityException.class, () -> ctx.getContentResolver().openOutputStream(uri));
    }

    /** Job 20: the home quote comes from the server, then from the cache, then from DailyQuote. */
    @Test
    public void quoteFromServerCacheThenLocal() throws Exception {
        settings().setServerUrl(base);
        // Fetched directly so the expectation matches the quote the server picks for today.
        String served = ApiClient.todayContent(base).getString("text");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> served.equals(text(a, R.id.quote_text)));
        // The served quote is also cached in settings.
        assertEquals(served, settings().quoteText());

        // The tests expect this loopback address to refuse connections, so the quote must come
        // from the cache without waiting.
        settings().setServerUrl("http://127.0.0.1:1");
        MainActivity cached = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(served, text(cached, R.id.quote_text));

        // Empty strings clear the cache, leaving DailyQuote.today() as the source.
        settings().saveQuote("", "", "");
        MainActivity local = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> DailyQuote.today().equals(text(local, R.id.quote_text)));
    }
}
