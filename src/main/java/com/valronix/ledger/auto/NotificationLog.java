/*
 * Keeps a rolling log of the newest received notifications in a private SharedPreferences file,
 * stored as one JSON array string under a single key. add reads the whole list, puts the new entry
 * in front, trims to MAX and writes everything back, while recent returns the parsed list with the
 * newest first. Both are synchronized on the class, so one add's read-modify-write cannot
 * interleave with another call in the same process.
 */
package com.valronix.ledger.auto;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本机通知流水：保存最近收到的通知摘要，帮助用户知道系统到底有没收到通知。 */
public final class NotificationLog {

    private static final String FILE = "valronix_notification_log";
    private static final String KEY = "items";
    /**
     * Once 12 entries are stored, each add drops the oldest.
     */
    private static final int MAX = 12;

    public static final class Item {
        public long time;
        public String pkg = "";
        public String title = "";
        public String body = "";
        public String result = "";
    }

    private NotificationLog() {}

    /**
     * A null context is ignored, and the write uses apply, so it reaches disk asynchronously.
     */
    public static synchronized void add(Context ctx, String pkg, String title, String body, String result) {
        if (ctx == null) return;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
        List<Item> items = read(sp);
        Item i = new Item();
        i.time = System.currentTimeMillis();
        // Each field is cut to its own limit, e.g. a 130-character title keeps its first 120.
        i.pkg = safe(pkg, 80);
        i.title = safe(title, 120);
        i.body = safe(body, 500);
        i.result = safe(result, 120);
        items.add(0, i);
        while (items.size() > MAX) items.remove(items.size() - 1);
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            try {
                JSONObject o = new JSONObject();
                o.put("time", it.time);
                o.put("pkg", it.pkg);
                o.put("title", it.title);
                o.put("body", it.body);
                o.put("result", it.result);
                arr.put(o);
            } catch (Exception ignored) {}
        }
        sp.edit().putString(KEY, arr.toString()).apply();
    }

    public static synchronized List<Item> recent(Context ctx) {
        if (ctx == null) return new ArrayList<>();
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return read(sp);
    }

    private static List<Item> read(SharedPreferences sp) {
        List<Item> items = new ArrayList<>();
        String raw = sp.getString(KEY, "");
        // A missing or empty value yields an empty list.
        if (raw == null || raw.isEmpty()) return items;
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.time = o.optLong("time", 0L);
                it.pkg = o.optString("pkg", "");
                it.title = o.optString("title", "");
                it.body = o.optString("body", "");
                it.result = o.optString("result", "");
                items.add(it);
            }
        } catch (Exception ignored) {}
        return items;
    }

    private static String safe(String s, int max) {
        if (s == null) return "";
        // Line breaks become spaces so each field stays on one line before the length cut.
        String oneLine = s.replace('\n', ' ').replace('\r', ' ').trim();
        if (oneLine.length() > max) return oneLine.substring(0, max);
        return oneLine;
    }
}
