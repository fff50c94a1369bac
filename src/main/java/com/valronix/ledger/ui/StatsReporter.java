/*
 * Reports capture counts (no bill content) for a logged-in user: the growth of
 * LedgerDb.captureStats() since the last report the server accepted, on a background thread.
 * Failures are silent and leave the remembered counts as they were, so the next report resends.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.sync.ApiClient;

import java.util.concurrent.atomic.AtomicBoolean;

/** 截获统计上报：只报计数增量。 */
public final class StatsReporter {
    private static final String FILE = "valronix_stats_report";
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private StatsReporter() {
    }

    public static void reportAsync(Activity activity) {
        Settings settings = new Settings(activity);
        if (!settings.isLoggedIn()) return;
        if (!running.compareAndSet(false, true)) return;
        Context app = activity.getApplicationContext();
        String server = settings.serverUrl();
        String token = settings.token();
        String key = "sent_" + settings.userId();
        new Thread(() -> {
            try {
                SharedPreferences sp = app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
                int[] now = LedgerDb.get(app).captureStats();
                String[] sent = sp.getString(key, "").split(",");
                int[] deltas = new int[now.length];
                boolean any = false;
                for (int i = 0; i < now.length; i++) {
                    int before = i < sent.length && !sent[i].isEmpty() ? Integer.parseInt(sent[i]) : 0;
                    // Counts that shrank (data cleared) report nothing for that slot.
                    deltas[i] = Math.max(0, now[i] - before);
                    any |= deltas[i] > 0;
                }
                if (any) ApiClient.reportCaptureStats(server, token, deltas);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < now.length; i++) sb.append(i == 0 ? "" : ",").append(now[i]);
                sp.edit().putString(key, sb.toString()).apply();
            } catch (Exception ignored) {
                // 上报失败不打扰用户
            } finally {
                running.set(false);
            }
        }, "valronix-stats-report").start();
    }
}
