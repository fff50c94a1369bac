/*
 * Runs one cloud sync at a time for the logged-in user on a background thread and reports the
 * outcome on the main looper. syncAsync checks login and claims the running flag, then doSync
 * gathers dirty transactions, serializes them with toJson, sends them through ApiClient.sync,
 * turns each returned record into a Transaction with fromJson for LedgerDb.applyRemote, and marks
 * the pushed uuid/updatedAt pairs clean. The running flag is shared between caller threads and the
 * worker: syncAsync sets it, and doSync's finally clears it on every exit. Results reach callers
 * only through deliver, which skips a null callback.
 */
package com.valronix.ledger.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single source of truth for cloud sync.
 *
 * Flow on each {@link #syncAsync} call:
 *   1. Collect dirty transactions (locally changed, not yet pushed).
 *   2. Send them to the server and read back the {@code records} it returns.
 *   3. Apply every returned record into the local DB via
 *      {@link LedgerDb#applyRemote}.
 *   4. Mark the records we *actually* pushed (the version we pushed) as clean.
 *
 * Edge rules:
 *   - We pin the userId at sync start; if the local account changes mid-sync
 *     the response is dropped instead of being merged into the wrong ledger.
 *   - All callbacks are delivered on the main thread.
 *   - syncAsync deduplicates concurrent calls: only one run at a time, others
 *     return immediately with a "already running" message.
 */
public final class SyncManager {

    public interface Callback { void onResult(boolean ok, String message); }

    private static SyncManager instance;

    /**
     * Synchronized so two threads calling this together cannot each create an instance with its
     * own executor and running flag.
     */
    public static synchronized SyncManager get() {
        if (instance == null) instance = new SyncManager();
        return instance;
    }

    /**
     * One worker thread, so even if the flag were bypassed doSync runs would execute one after
     * another, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean running = new AtomicBoolean(false);

    private SyncManager() {}

    public boolean isRunning() { return running.get(); }

    /** Starts a sync without reporting the result. */
    public void syncQuiet(Context ctx) {
        syncAsync(ctx, null);
    }

    public void syncAsync(Context ctx, Callback cb) {
        Context app = ctx.getApplicationContext();
        Settings s = new Settings(app);
        if (!s.isLoggedIn()) {
            deliver(cb, false, "未登录");
            return;
        }
        // The atomic compare-and-set lets exactly one caller move false to true; every other
        // caller gets an immediate failure instead of a queued run.
        if (!running.compareAndSet(false, true)) {
            deliver(cb, false, "正在同步");
            return;
        }
        // The application context is handed over so the worker never keeps an Activity context
        // alive.
        executor.execute(() -> doSync(app, s, cb));
    }

    private void doSync(Context ctx, Settings s, Callback cb) {
        boolean ok = false;
        String msg;
        try {
            LedgerDb db = LedgerDb.get(ctx);
            long pinnedUid = s.userId();
            List<Transaction> dirty = db.dirtyTransactions();
            JSONArray reqRecords = new JSONArray();
            // Maps each pushed uuid to the updatedAt it had at collection time; if two dirty rows
            // share a uuid, the later put wins.
            Map<String, Long> sentSnapshot = new HashMap<>();
            for (Transaction t : dirty) {
                reqRecords.put(toJson(t));
                sentSnapshot.put(t.uuid, t.updatedAt);
            }
            // Nothing local is changed before this returns, so a network or server failure leaves
            // all dirty rows in place for the next run.
            JSONObject resp = ApiClient.sync(s.serverUrl(), s.token(), reqRecords);

            // Account may have changed while we were on the network. Drop the
            // remote apply to avoid leaking one account's data into another.
            if (!s.isLoggedIn() || s.userId() != pinnedUid) {
                running.set(false);
                deliver(cb, false, "账号已切换，已取消本次同步");
                return;
            }

            // A missing or non-array "records" yields null and counts as zero received; non-object
            // entries are skipped and not counted.
            JSONArray merged = resp.optJSONArray("records");
            int received = 0;
            if (merged != null) {
                for (int i = 0; i < merged.length(); i++) {
                    JSONObject obj = merged.optJSONObject(i);
                    if (obj == null) continue;
                    db.applyRemote(fromJson(obj));
                    received++;
                }
            }
            // Runs only after every applyRemote succeeded; if one throws, nothing is marked clean
            // and lastSyncAt stays unchanged.
            db.markClean(sentSnapshot);
            s.setLastSyncAt(System.currentTimeMillis());
            ok = true;
            msg = received == 0 ? "已同步" : ("已同步，共 " + received + " 笔账目");
        } catch (ApiClient.ApiException e) {
            // Clearing the session makes the next syncAsync fail its login check instead of
            // retrying with the rejected token.
            if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                s.clearSession();
                msg = "登录已过期，请重新登录";
            } else {
                msg = e.getMessage();
            }
        } catch (IOException e) {
            msg = "连接不到电脑服务器，请确认服务器已启动且在同一 Wi-Fi";
        } catch (JSONException e) {
            msg = "服务器数据格式异常";
        } catch (Exception e) {
            msg = "同步失败，请稍后重试";
        } catch (Throwable e) {
            // Errors still report a failure before propagating.
            running.set(false);
            deliver(cb, ok, "同步失败");
            // Rethrowing skips the final deliver, so the callback receives exactly one result.
            throw e;
        } finally {
            running.set(false);
        }
        deliver(cb, ok, msg);
    }

    /**
     * Null note, account, source and sourcePkg are replaced with defaults, and deleted is sent as
     * 1 or 0.
     */
    private JSONObject toJson(Transaction t) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("uuid", t.uuid);
        o.put("type", t.type);
        o.put("amount", t.amount);
        o.put("category", t.category);
        o.put("note", t.note == null ? "" : t.note);
        o.put("account", t.account == null ? "现金" : t.account);
        o.put("happened_at", t.happenedAt);
        o.put("created_at", t.createdAt);
        o.put("updated_at", t.updatedAt);
        o.put("deleted", t.deleted ? 1 : 0);
        o.put("source", t.source == null ? "manual" : t.source);
        o.put("source_pkg", t.sourcePkg == null ? "" : t.sourcePkg);
        return o;
    }

    /**
     * Reads the same keys toJson writes; absent fields take defaults, so a record without
     * "deleted" reads 0 and is applied as not deleted.
     */
    private Transaction fromJson(JSONObject o) {
        Transaction t = new Transaction();
        t.uuid = o.optString("uuid", "");
        t.type = o.optInt("type", 0);
        t.amount = o.optLong("amount", 0);
        t.category = o.optString("category", "其他");
        t.note = o.optString("note", "");
        t.account = o.optString("account", "现金");
        t.happenedAt = o.optLong("happened_at", 0);
        t.createdAt = o.optLong("created_at", 0);
        t.updatedAt = o.optLong("updated_at", 0);   // preserve server's updatedAt
        t.deleted = o.optInt("deleted", 0) != 0;
        t.source = o.optString("source", "manual");
        t.sourcePkg = o.optString("source_pkg", "");
        t.dirty = false;                          // arriving from server, so clean
        return t;
    }

    /**
     * Posting to the main looper makes onResult run on the UI thread even when called from the
     * worker; syncQuiet's null callback is skipped here.
     */
    private void deliver(Callback cb, boolean ok, String msg) {
        if (cb == null) return;
        main.post(() -> cb.onResult(ok, msg));
    }
}
