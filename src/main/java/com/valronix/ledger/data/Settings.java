/*
 * Keeps the app's persisted preferences in one private SharedPreferences file: capture switches,
 * the monthly budget in cents, the login session, the sync server address and times, the cached
 * daily quote, and update and notification bookkeeping. Each getter reads with a fixed default,
 * and each setter writes through apply, so later reads see the value at once while the disk write
 * runs in the background. Reading the server address also repairs it: normalizeServer adds a
 * scheme and drops trailing slashes. A stored address equal to one of the legacy addresses is
 * overwritten with the default and sets a flag that consumeServerMigrated reports once. Related
 * keys are written in one commit so they change together.
 */
package com.valronix.ledger.data;

import android.content.Context;
import android.content.SharedPreferences;

/** App settings stored in SharedPreferences. */
public class Settings {
    // 默认服务器地址（全新安装直接使用）。
    public static final String DEFAULT_SERVER = "https://ledger.example";

    /**
     * Every key below lives in this file, so renaming it makes every stored value read back as its
     * default.
     */
    private static final String FILE = "valronix_settings";
    private static final String KEY_AUTO_ENABLED = "auto_enabled";
    private static final String KEY_AUTO_IMPORT = "auto_import";
    private static final String KEY_NOTIFY_AUTO = "notify_auto";
    private static final String KEY_BUDGET = "budget_cents";
    private static final String KEY_SOURCE_WECHAT = "source_wechat";
    private static final String KEY_SOURCE_ALIPAY = "source_alipay";
    private static final String KEY_SOURCE_BANK = "source_bank";
    private static final String KEY_ONBOARDED = "onboarded";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "auth_user_id";
    private static final String KEY_EMAIL = "auth_email";
    private static final String KEY_NICKNAME = "auth_nickname";
    private static final String KEY_LAST_SYNC = "last_sync_at";
    private static final String KEY_QUOTE_TEXT = "quote_text";
    private static final String KEY_QUOTE_AUTHOR = "quote_author";
    private static final String KEY_QUOTE_DATE = "quote_date";
    private static final String KEY_UPDATE_PROMPT_VERSION = "update_prompt_version";
    private static final String KEY_UPDATE_PROMPT_AT = "update_prompt_at";
private static final String KEY_UPDATE_CHECK_AT = "update_check_at";
    private static final String KEY_UPDATE_AVAILABLE_CODE = "update_available_code";
    private static final String KEY_UPDATE_AVAILABLE_NAME = "update_available_name";
    private static final String KEY_LAST_SEEN_VERSION = "last_seen_version";
    private static final String KEY_LAST_NOTIFICATION = "last_notification_at";
    private static final String KEY_LAST_LISTENER = "last_listener_at";
    private static final String KEY_LAST_USER_ID = "last_user_id";
    // 守护者通知：投递时间与原因
    private static final String KEY_GUARDIAN_NOTIFY = "guardian_notify_at";
    private static final String KEY_GUARDIAN_REASON = "guardian_reason";
    // 旧服务器地址被自动纠正时置位的标记
    private static final String KEY_SERVER_MIGRATED = "server_migrated_2_0_6";
    /**
     * These exact strings are compared with the normalized saved address in serverUrl. The
     * comparison is whole-string and case-sensitive, so an address with a path or different letter
     * case does not match.
     */
    private static final String LEGACY_TUNNEL_SERVER =
            "https://tunnel-a.example";
    private static final String LEGACY_LAN_SERVER = "http://10.178.50.72:8787";
    private static final String LEGACY_QUICK_TUNNEL =
            "https://tunnel-b.example";
    private static final String LEGACY_QZJZ_SERVER = "https://old-server.example";
    private static final String LEGACY_QZJZ_WWW_SERVER = "https://www.old-server.example";
    private static final String LEGACY_QZJZ_8443_SERVER = "https://old-server.example:8443";
    private static final String LEGACY_QZJZ_WWW_8443_SERVER = "https://www.old-server.example:8443";

    private final SharedPreferences sp;

    public Settings(Context ctx) {
        // The application context is used so this object keeps no reference to a shorter-lived
        // caller context, and private mode limits the file to this app.
        sp = ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * The capture, import and notification switches default to true, so on a fresh install they
     * stay on until the user turns them off.
     */
    public boolean autoEnabled() { return sp.getBoolean(KEY_AUTO_ENABLED, true); }
    public void setAutoEnabled(boolean v) { sp.edit().putBoolean(KEY_AUTO_ENABLED, v).apply(); }
    public boolean autoImport() { return sp.getBoolean(KEY_AUTO_IMPORT, true); }
    public void setAutoImport(boolean v) { sp.edit().putBoolean(KEY_AUTO_IMPORT, v).apply(); }
public boolean notifyAuto() { return sp.getBoolean(KEY_NOTIFY_AUTO, true); }
public void setNotifyAuto(boolean v) { sp.edit().putBoolean(KEY_NOTIFY_AUTO, v).apply(); }

    /** 月度预算（分），0 表示未设置。 */
    public long budget() { return sp.getLong(KEY_BUDGET, 0); }

    /** 设置月度预算（分）。小于 0 规整为 0。 */
    public void setBudget(long cents) {
        // Negative input is clamped, so -500 is stored as 0, which budget() treats as no budget.
        // 12345 is kept as 12345 cents.
        sp.edit().putLong(KEY_BUDGET, Math.max(0, cents)).apply();
    }

    // ---- 自动采集来源开关（默认都开）----
    public boolean sourceWechat() { return sp.getBoolean(KEY_SOURCE_WECHAT, true); }
    public void setSourceWechat(boolean v) { sp.edit().putBoolean(KEY_SOURCE_WECHAT, v).apply(); }
    public boolean sourceAlipay() { return sp.getBoolean(KEY_SOURCE_ALIPAY, true); }
    public void setSourceAlipay(boolean v) { sp.edit().putBoolean(KEY_SOURCE_ALIPAY, v).apply(); }
    public boolean sourceBank() { return sp.getBoolean(KEY_SOURCE_BANK, true); }
    public void setSourceBank(boolean v) { sp.edit().putBoolean(KEY_SOURCE_BANK, v).apply(); }

    // ---- 首次引导是否已完成 ----
    public boolean onboarded() { return sp.getBoolean(KEY_ONBOARDED, false); }
    public void setOnboarded() { sp.edit().putBoolean(KEY_ONBOARDED, true).apply(); }

    /** 按来源开关判定一条账单是否接收。
     *  wechat / alipay 各有开关；unionpay / bank / other 共用银行开关。 */
    public boolean allowsSource(String source) {
        // These are exact, case-sensitive matches, and a null source fails every equals check and
        // ends at false.
        if ("wechat".equals(source)) return sourceWechat();
        if ("alipay".equals(source)) return sourceAlipay();
        if ("unionpay".equals(source)
                || "bank".equals(source) || "other".equals(source)) return sourceBank();
        return false; // 其他来源（含 manual）返回 false
    }

    // ---- 同步相关 ----

    /** 同步服务地址（从 SharedPreferences 读取，默认为 DEFAULT_SERVER）。 */
    public String serverUrl() {
        String saved = sp.getString(KEY_SERVER, DEFAULT_SERVER);
        // A stored null or blank string falls back to the default before normalizing, so callers
        // never get an empty base address.
        if (saved == null || saved.trim().isEmpty()) saved = DEFAULT_SERVER;
        // The stored value is normalized again on each read, so the returned address always has a
        // scheme and no trailing slash.
        String normalized = normalizeServer(saved);

        // 旧地址不再可用；发现它们时强制回到默认地址，并记下迁移标记。
        if (LEGACY_TUNNEL_SERVER.equals(normalized)
                || LEGACY_LAN_SERVER.equals(normalized)
                || LEGACY_QUICK_TUNNEL.equals(normalized)
                || LEGACY_QZJZ_SERVER.equals(normalized)
                || LEGACY_QZJZ_WWW_SERVER.equals(normalized)
                || LEGACY_QZJZ_8443_SERVER.equals(normalized)
                || LEGACY_QZJZ_WWW_8443_SERVER.equals(normalized)) {
            // The default and the migration flag go in one commit, so the flag is set only
            // together with the rewrite. Later reads see the default and skip this branch.
            sp.edit().putString(KEY_SERVER, DEFAULT_SERVER)
                    .putBoolean(KEY_SERVER_MIGRATED, true).apply();
            return DEFAULT_SERVER;
        }
        return normalized;
    }

    /**
     * 返回 true 表示有旧服务器地址被自动纠正为默认地址；
     * 读取后清除标记，之后不再返回 true，直到再次纠正。
     */
    public boolean consumeServerMigrated() {
        boolean migrated = sp.getBoolean(KEY_SERVER_MIGRATED, false);
        if (migrated) sp.edit().putBoolean(KEY_SERVER_MIGRATED, false).apply();
        return migrated;
    }

    /** 保存用户填写的同步服务地址。 */
    public void setServerUrl(String url) {
        // Null or blank input normalizes to DEFAULT_SERVER, so clearing the field stores the
        // default rather than an empty address.
        sp.edit().putString(KEY_SERVER, normalizeServer(url)).apply();
    }

    /** 规范化服务地址：补协议、去尾斜杠，避免拼出重复斜杠或无协议地址。 */
    public static String normalizeServer(String url) {
        if (url == null) return DEFAULT_SERVER;
        String u = url.trim();
        if (u.isEmpty()) return DEFAULT_SERVER;
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** 是否已登录。 */
    public boolean isLoggedIn() {
        String token = token();
        // Only the token decides login state; the user id, email and nickname are not checked.
        return token != null && !token.isEmpty();
    }

    /** 登录令牌，未登录返回空串。 */
    public String token() { return sp.getString(KEY_TOKEN, ""); }

    /** 用户 ID，未登录为 0。 */
    public long userId() { return sp.getLong(KEY_USER_ID, 0); }

    /** 登录邮箱。 */
    public String email() { return sp.getString(KEY_EMAIL, ""); }

    /** 登录昵称。 */
    public String nickname() { return sp.getString(KEY_NICKNAME, ""); }

    /** 保存登录会话，同时记下最近一次的用户 ID。 */
    public void saveSession(String token, long userId, String email, String nickname) {
        // All five keys go in one commit. KEY_LAST_USER_ID is written alongside the user id, so it
        // survives a later clearSession.
        sp.edit().putString(KEY_TOKEN, token)
                .putLong(KEY_USER_ID, userId)
                .putLong(KEY_LAST_USER_ID, userId)
                .putString(KEY_EMAIL, email)
                .putString(KEY_NICKNAME, nickname).apply();
    }

    /** 切换到某个已保存账号的凭据。 */
    public void useAccount(AccountStore.Account a) {
        // Goes through saveSession, so switching accounts also updates lastUserId().
        saveSession(a.token, a.userId, a.email, a.nickname);
    }

    /** 最近一次登录/切换的用户 ID。 */
    public long lastUserId() { return sp.getLong(KEY_LAST_USER_ID, 0); }

    /** 清除登录会话；最近用户 ID 保留。 */
    public void clearSession() {
        // After this, token() is empty and isLoggedIn() is false. userId() falls back to 0, while
        // lastUserId() still returns the previous id.
        sp.edit().remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_EMAIL)
                .remove(KEY_NICKNAME).apply();
    }

    /** 上次同步的毫秒时间戳，0 表示从未同步。 */
    public long lastSyncAt() { return sp.getLong(KEY_LAST_SYNC, 0); }

    /** 记录一次同步的时间戳。 */
    public void setLastSyncAt(long ms) { sp.edit().putLong(KEY_LAST_SYNC, ms).apply(); }

    // ---- 每日一句缓存 ----
    public String quoteText() { return sp.getString(KEY_QUOTE_TEXT, ""); }
    /**
     * The author defaults to a fixed non-empty string, but text and date default to empty. Callers
     * test the text for emptiness to learn whether a quote is cached.
     */
    public String quoteAuthor() { return sp.getString(KEY_QUOTE_AUTHOR, "轻账"); }
    public String quoteDate() { return sp.getString(KEY_QUOTE_DATE, ""); }
    public void saveQuote(String text, String author, String date) {
        // Text, author and date are applied in one commit, so reads do not mix parts of two
        // quotes.
        sp.edit().putString(KEY_QUOTE_TEXT, text)
                .putString(KEY_QUOTE_AUTHOR, author)
                .putString(KEY_QUOTE_DATE, date).apply();
    }

    // ---- 新版本提示记录 ----
    public int updatePromptVersion() { return sp.getInt(KEY_UPDATE_PROMPT_VERSION, 0); }
    public long updatePromptAt() { return sp.getLong(KEY_UPDATE_PROMPT_AT, 0); }
    public void setUpdatePrompt(int versionCode, long at) {
        // The version code and the time are stored together; both read as 0 when no prompt was
        // recorded.
        sp.edit().putInt(KEY_UPDATE_PROMPT_VERSION, versionCode)
                .putLong(KEY_UPDATE_PROMPT_AT, at).apply();
    }

    // ---- 更新检测缓存 ----
    public long updateCheckAt() { return sp.getLong(KEY_UPDATE_CHECK_AT, 0); }
    /** 缓存的可用版本号；0 表示没有记录。 */
    public int updateAvailableVersion() { return sp.getInt(KEY_UPDATE_AVAILABLE_CODE, 0); }
    public String updateAvailableName() { return sp.getString(KEY_UPDATE_AVAILABLE_NAME, ""); }
    public void setUpdateAvailable(int versionCode, String name) {
        // A null name is stored as empty, matching the empty default of updateAvailableName().
        sp.edit().putInt(KEY_UPDATE_AVAILABLE_CODE, versionCode)
                .putString(KEY_UPDATE_AVAILABLE_NAME, name == null ? "" : name).apply();
    }
    public void clearUpdateAvailable() {
        // Removing both keys makes the version read 0 and the name read empty again.
        sp.edit().remove(KEY_UPDATE_AVAILABLE_CODE).remove(KEY_UPDATE_AVAILABLE_NAME).apply();
    }
    /** 用户最近看过的版本名。 */
    public String lastSeenVersion() { return sp.getString(KEY_LAST_SEEN_VERSION, ""); }
    public void setLastSeenVersion(String v) {
        // Null becomes the empty string, the same value that is returned when nothing was saved.
        sp.edit().putString(KEY_LAST_SEEN_VERSION, v == null ? "" : v).apply();
    }
    public void setUpdateCheckAt(long at) { sp.edit().putLong(KEY_UPDATE_CHECK_AT, at).apply(); }

    // ---- 最近一次通知时间 ----
    public long lastNotificationAt() { return sp.getLong(KEY_LAST_NOTIFICATION, 0); }
    /**
     * Stored as given, without checks; 0 is returned when nothing was recorded.
     */
    public void setLastNotificationAt(long at) { sp.edit().putLong(KEY_LAST_NOTIFICATION, at).apply(); }

    // ---- 最近一次监听时间 ----
    public long lastListenerAt() { return sp.getLong(KEY_LAST_LISTENER, 0); }
    public void setLastListenerAt(long at) { sp.edit().putLong(KEY_LAST_LISTENER, at).apply(); }

    // ---- 守护者通知：投递时间与原因 ----
    public long guardianNotifyAt() { return sp.getLong(KEY_GUARDIAN_NOTIFY, 0); }
    public String guardianReason() { return sp.getString(KEY_GUARDIAN_REASON, ""); }
    public void setGuardianNotify(long at, String reason) {
        // The time and the reason are committed together, and a null reason reads back as the
        // empty string.
        sp.edit().putLong(KEY_GUARDIAN_NOTIFY, at)
                 .putString(KEY_GUARDIAN_REASON, reason == null ? "" : reason).apply();
    }
}
