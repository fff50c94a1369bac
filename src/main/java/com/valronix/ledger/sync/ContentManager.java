/*
 * Supplies the daily quote. refreshAsync either returns the cached quote or fetches one on a
 * background thread, saves it through Settings and posts the result to the main thread. The
 * cachedOrFallback methods read the cache synchronously. An AtomicBoolean allows at most one
 * refresh at a time. When a cached quote exists, lastAttempt, shared by every caller in the
 * process, skips the network for five minutes after a fetch starts. When neither the server nor
 * the cache gives text, DailyQuote supplies a local quote.
 */
package com.valronix.ledger.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valronix.ledger.content.DailyQuote;
import com.valronix.ledger.data.Settings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 每日一句客户端管理：从服务器拉取今日句子并持久缓存。
 *
 * - 缓存有效期内直接返回缓存，不发起网络请求；过期后在后台拉取并回调结果。
 * - 多个页面同时触发也只会有一个在飞的请求。
 * - 离线/失败时回退到本地确定性句库，首页永远不会是空白。
 */
public final class ContentManager {
    private ContentManager() {}

    /** 刷新结果回调（在主线程回调）。 */
    public interface Callback {
        void onQuote(String text, String author, String date);
    }

    /** 缓存有效期：同一次进程内 5 分钟内不重复发起网络请求。 */
    private static final long CACHE_MS = 5 * 60 * 1000L;

    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Start time of the last network fetch. It begins at 0, so the first call in a process always
     * fetches.
     */
    private static long lastAttempt = 0;
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * 即时取得“每日一句”：优先返回服务器缓存（5 分钟内不重复请求）；
     * 只有缓存过期才发起一次后台拉取，完成后回调结果。离线/失败回退本地句库，永不空白。
     */
    public static void refreshAsync(final Context context, final Callback cb) {
        final Context app = context.getApplicationContext();
        final Settings settings = new Settings(app);
        final long now = System.currentTimeMillis();

        // 短时间内重复进页面直接吐出缓存，不再每次走 HTTP。
        if (!running.compareAndSet(false, true)) {                // 已有请求在飞：先给缓存或本地句子
            deliver(cb, cachedOrFallbackText(app), cachedOrFallbackAuthor(app),
                    cachedOrFallbackDate(app));
            return;
        }
        // For example, with cached text and a fetch started 3 minutes ago, 180000 < 300000, so the
        // cache is delivered. With no cached text, the network is used no matter how much time has
        // passed.
        if (!settings.quoteText().isEmpty() && (now - lastAttempt) < CACHE_MS) {
            running.set(false);
            deliver(cb, settings.quoteText(), settings.quoteAuthor(), settings.quoteDate());
            return;
        }
        // Recorded before the thread starts, so a failed fetch also holds off new fetches for five
        // minutes while a cached quote exists.
        lastAttempt = now;

        new Thread(() -> {
            String text = settings.quoteText();
            String author = settings.quoteAuthor();
            String date = settings.quoteDate();
            try {
                JSONObject res = ApiClient.todayContent(settings.serverUrl());
                String t = res.optString("text", "");
                // Only a non-empty text is saved, so an empty reply or a failed call leaves the
                // cache unchanged.
                if (!t.isEmpty()) {
                    text = t;
                    author = res.optString("author", "轻账");
                    date = res.optString("date", DailyQuote.todayDate());
                    settings.saveQuote(text, author, date);
                }
            } catch (Exception ignored) {
                // 离线/失败：沿用缓存或落到下面的本地句库
            }
            if (text == null || text.isEmpty()) {
                text = DailyQuote.today();
                author = "轻账";
                date = DailyQuote.todayDate();
            }
            running.set(false);
            deliver(cb, text, author, date);
        }, "valronix-quote").start();
    }

    /** 首页同步取用：缓存有则用缓存，没有就给确定性的本地句子（永不返回空）。 */
    public static String cachedOrFallbackText(Context context) {
        Settings s = new Settings(context);
        String t = s.quoteText();
        // The fallback text is not saved, so refreshAsync still treats the cache as empty.
        return (t == null || t.isEmpty()) ? DailyQuote.today() : t;
    }

    public static String cachedOrFallbackAuthor(Context context) {
        Settings s = new Settings(context);
        String a = s.quoteAuthor();
        return (a == null || a.isEmpty()) ? "轻账" : a;
    }

    public static String cachedOrFallbackDate(Context context) {
        Settings s = new Settings(context);
        String d = s.quoteDate();
        return (d == null || d.isEmpty()) ? DailyQuote.todayDate() : d;
    }

    private static void deliver(Callback cb, String text, String author, String date) {
        if (cb == null) return;
        // Posted to the main looper, so the callback runs on the UI thread even when deliver is
        // called from the fetch thread.
        main.post(() -> cb.onQuote(text, author, date));
    }
}
