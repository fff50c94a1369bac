/*
 * Keeps remembered accounts as one JSON array string in private SharedPreferences, together with
 * the id of the current account. Each change reads the whole list through list(), edits it in
 * memory and passes it to write(), which stores the array and the current id in one asynchronous
 * edit. Lists are ordered newest first by lastUsed, so index 0 is the fallback whenever a current
 * account is needed.
 */
package com.valronix.ledger.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 本地多账号记录(SharedPreferences,JSON 序列化)。 */
public final class AccountStore {

    private static final String FILE = "valronix_accounts";
    private static final String KEY_ACCOUNTS = "accounts_json";
    private static final String KEY_CURRENT = "current_user_id";

    private final SharedPreferences sp;

    public AccountStore(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * One stored account. An empty token means the account is remembered but signed out, and
     * lastUsed is a System.currentTimeMillis value used only for ordering.
     */
    public static final class Account {
        public long userId;
        public String email = "";
        public String nickname = "";
        public String token = "";

        public boolean hasToken() {
            return token != null && !token.isEmpty();
        }
        public long lastUsed;
    }

    public List<Account> list() {
        String json = sp.getString(KEY_ACCOUNTS, "");
        List<Account> accounts = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return accounts;
        }
        // A stored value that is not a JSON array yields an empty list rather than an exception.
        try {
            JSONArray array = new JSONArray(json);
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.optJSONObject(index);
                if (object == null) {
                    continue;
                }
                Account account = new Account();
                account.userId = object.optLong("userId", 0);
                account.email = object.optString("email", "");
                account.nickname = object.optString("nickname", "");
                account.token = object.optString("token", "");
                account.lastUsed = object.optLong("lastUsed", 0);
                // Entries without a positive userId or with an empty email are dropped here, so
                // the next write leaves them out of storage.
                if (account.userId > 0 && !account.email.isEmpty()) {
                    accounts.add(account);
                }
            }
        } catch (Exception ignored) {
        }
        // Sorts descending by lastUsed, so accounts used at 300 and 500 come back as 500, 300.
        Collections.sort(accounts, (left, right) -> Long.compare(right.lastUsed, left.lastUsed));
        return accounts;
    }

    /**
     * Returns the account matching the stored current id. When none matches, including an id of 0,
     * it falls back to the most recently used account, and it returns null only for an empty list.
     */
    public Account current() {
        long uid = sp.getLong(KEY_CURRENT, 0);
        List<Account> all = list();
        for (Account account : all) {
            if (account.userId == uid) {
                return account;
            }
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /** 已登录且记录为空时,用当前会话补一条账号记录。 */
    public void ensureFromSession(Settings settings) {
        if (!settings.isLoggedIn()) {
            return;
        }
        if (list().isEmpty()) {
            Account account = new Account();
            account.userId = settings.userId();
            account.email = settings.email();
            account.nickname = settings.nickname();
            account.token = settings.token();
            account.lastUsed = System.currentTimeMillis();
            save(account);
        }
    }

    /**
     * Upserts by userId: every entry with the same id is removed before the incoming one is added,
     * so one entry is left for that id.
     */
    public void save(Account incoming) {
        if (incoming == null || incoming.userId <= 0) {
            return;
        }
        List<Account> all = list();
        all.removeIf(account -> account.userId == incoming.userId);
        // Stamping the time puts the saved account at index 0 after the sort, and it overwrites
        // any lastUsed the caller set.
        incoming.lastUsed = System.currentTimeMillis();
        all.add(incoming);
        all.sort((left, right) -> Long.compare(right.lastUsed, left.lastUsed));
        // Saving also makes this account the current one.
        write(all, incoming.userId);
    }

    /**
     * Only updates the current id, without checking that an account exists; current() then falls
     * back to the newest account.
     */
    public void setCurrent(long userId) {
        sp.edit().putLong(KEY_CURRENT, userId).apply();
    }

    /** 仅清除该账号的令牌,账号记录本身保留。 */
    public void clearToken(long userId) {
        List<Account> all = list();
        for (Account account : all) {
            if (account.userId == userId) {
                account.token = "";
                account.lastUsed = System.currentTimeMillis();
                break;
            }
        }
        // The given id becomes current even if no stored account matched it.
        write(all, userId);
    }

    /**
     * Deletes the entry for the id. If it was the current account, the newest remaining one
     * becomes current, or 0 when none remain; otherwise the current id is kept.
     */
    public void remove(long userId) {
        List<Account> all = list();
        all.removeIf(account -> account.userId == userId);
        long cur = sp.getLong(KEY_CURRENT, 0);
        long next = cur;
        if (cur == userId) {
            next = all.isEmpty() ? 0 : all.get(0).userId;
        }
        write(all, next);
    }

    /**
     * Serializes the list in its given order and stores it with currentUserId in one editor, so
     * the array and the current id change together.
     */
    private void write(List<Account> all, long currentUserId) {
        JSONArray array = new JSONArray();
        for (Account account : all) {
            try {
                JSONObject object = new JSONObject();
                object.put("userId", account.userId);
                object.put("email", account.email);
                object.put("nickname", account.nickname);
                object.put("token", account.token == null ? "" : account.token);
                object.put("lastUsed", account.lastUsed);
                array.put(object);
            } catch (Exception ignored) {
            }
        }
        sp.edit()
                .putString(KEY_ACCOUNTS, array.toString())
                .putLong(KEY_CURRENT, currentUserId)
                .apply();
    }
}
