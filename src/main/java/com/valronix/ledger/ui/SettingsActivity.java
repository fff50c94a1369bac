/*
 * Runs the "mine" page, which shows profile, monthly counts, auto-bookkeeping, budget, sync,
 * account, export and data-clearing controls. onCreate binds views and click handlers, and
 * onResume calls refresh(), which rereads notification access, the ledger database and Settings to
 * repaint every row. It also starts a background sync that repaints again when it finishes.
 * Actions that replace or drop local data (switching or adding an account, logging out) first go
 * through SyncManager so pending changes reach the server, and only then call db.clearAll(). Slow
 * work runs on plain threads and posts back through runOnUiThread, mostly after checking
 * isFinishing().
 */
package com.valronix.ledger.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.auto.AutoKeepAliveService;
import com.valronix.ledger.data.AccountStore;
import com.valronix.ledger.data.AvatarStore;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Summary;
import com.valronix.ledger.data.VersionInfo;
import com.valronix.ledger.sync.ApiClient;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.sync.UpdateManager;
import com.valronix.ledger.util.CsvExporter;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.NotificationAccess;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.List;

/**
 * "我的" page: profile, account, sync and app settings.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell the avatar picker result from the CSV
     * save-location result, so the two values must differ.
     */
    private static final int REQUEST_EXPORT = 41;
    private static final int REQUEST_AVATAR = 42;

    /**
     * Data stores are created in onCreate before any listener is attached, and every later method
     * assumes they are non-null.
     */
    private LedgerDb db;
    private Settings settings;
    private AccountStore accounts;

    /**
     * View references bound once in onCreate; profileSync is the only one checked for null before
     * use.
     */
    private ImageView profileAvatar;
    private TextView profileName;
    private TextView profileSub;
    private TextView profileSync;
    private Switch autoSwitch;
    private TextView permStatus;
    private TextView permValue;
    private TextView pendingValue;
    private TextView budgetValue;
    private TextView mineCount;
    private TextView mineAuto;
    private TextView minePending;
    private TextView accountTitle;
    private TextView accountSub;
    private TextView accountValue;
    private TextView syncSub;
    private TextView syncValue;
    private TextView switchSub;
    private TextView updateValue;
    private View updateDot;
    private View rowSync;
    private View rowSwitch;
    private View rowServer;
    private View rowLogout;
    private View accountDivider1;
    private View accountDivider2;
    private View accountDivider3;

    /** suppress the switch listener while we sync its state manually */
    private boolean updating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The stores must exist before the handlers below run, because those handlers read
        // settings and the database as soon as they are tapped.
        db = LedgerDb.get(this);
        settings = new Settings(this);
        accounts = new AccountStore(this);

        profileAvatar = findViewById(R.id.profile_avatar);
        profileName = findViewById(R.id.profile_name);
        profileSub = findViewById(R.id.profile_sub);
        profileSync = findViewById(R.id.profile_sync);
        autoSwitch = findViewById(R.id.switch_auto);
        permStatus = findViewById(R.id.perm_status);
        permValue = findViewById(R.id.perm_value);
        pendingValue = findViewById(R.id.pending_value);
        budgetValue = findViewById(R.id.budget_value);
        mineCount = findViewById(R.id.mine_count);
        mineAuto = findViewById(R.id.mine_auto);
        minePending = findViewById(R.id.mine_pending);
        accountTitle = findViewById(R.id.account_title);
        accountSub = findViewById(R.id.account_sub);
        accountValue = findViewById(R.id.account_value);
        syncSub = findViewById(R.id.sync_sub);
        syncValue = findViewById(R.id.sync_value);
        switchSub = findViewById(R.id.switch_sub);
        updateValue = findViewById(R.id.update_value);
        updateDot = findViewById(R.id.update_dot);
        rowSync = findViewById(R.id.row_sync);
        rowSwitch = findViewById(R.id.row_switch);
        rowServer = findViewById(R.id.row_server);
        rowLogout = findViewById(R.id.row_logout);
        accountDivider1 = findViewById(R.id.account_divider1);
        accountDivider2 = findViewById(R.id.account_divider2);
        accountDivider3 = findViewById(R.id.account_divider3);

        // A signed-in user only gets a toast with the email here; a signed-out user is sent to the
        // login screen.
        findViewById(R.id.row_account).setOnClickListener(v -> {
            if (settings.isLoggedIn()) {
                android.widget.Toast.makeText(this,
                        "已登录：" + settings.email(),
                        android.widget.Toast.LENGTH_SHORT).show();
            } else {
                open(AuthActivity.class);
            }
        });

        // Avatars are stored per userId, so a signed-out user is sent to login instead of seeing
        // the avatar menu.
        profileAvatar.setOnClickListener(v -> {
            if (!settings.isLoggedIn()) {
                open(AuthActivity.class);
                return;
            }
            showAvatarOptions();
        });
        // true makes syncNow show progress and result toasts; the automatic sync in onResume stays
        // silent.
        rowSync.setOnClickListener(v -> syncNow(true));
        rowSwitch.setOnClickListener(v -> showAccountPicker());
        rowLogout.setOnClickListener(v -> confirmLogout());

        findViewById(R.id.stat_count).setOnClickListener(v -> open(StatsActivity.class));
        findViewById(R.id.stat_auto).setOnClickListener(v -> open(AutoActivity.class));
        findViewById(R.id.stat_pending).setOnClickListener(v -> open(PendingActivity.class));

        // Long-press the version to edit the server address.
        findViewById(R.id.version_chip).setOnLongClickListener(v -> {
            editServer();
            return true;
        });

        findViewById(R.id.row_permission).setOnClickListener(v -> NotificationAccess.openSettings(this));
        findViewById(R.id.row_pending).setOnClickListener(v -> open(PendingActivity.class));
        findViewById(R.id.row_auto_more).setOnClickListener(v -> open(AutoActivity.class));
        // refresh is passed as the callback so the budget label repaints after the dialog changes
        // it.
        findViewById(R.id.row_budget).setOnClickListener(v -> BudgetDialog.show(this, settings, this::refresh));
        findViewById(R.id.row_export).setOnClickListener(v -> exportCsv());
        findViewById(R.id.row_check_update).setOnClickListener(v -> {
            // The check runs asynchronously, and the badge is reread after a fixed 2.5 s delay
            // rather than on completion; a slower check shows up on the next onResume.
            UpdateManager.checkAsync(this, true);
            v.postDelayed(this::refreshUpdateBadge, 2500);
        });
        findViewById(R.id.row_clear).setOnClickListener(v -> confirmClear());

        // The switch is disabled while notification access is missing, so a tap on the surrounding
        // row is what sends the user to grant it.
        findViewById(R.id.row_auto_switch).setOnClickListener(v -> {
            if (!NotificationAccess.isEnabled(this)) {
                android.widget.Toast.makeText(this, "请先打开通知读取权限", android.widget.Toast.LENGTH_SHORT).show();
                NotificationAccess.openSettings(this);
            }
        });
        autoSwitch.setOnCheckedChangeListener((b, checked) -> {
            // Programmatic setChecked calls in refresh and below set updating, so they do not
            // persist the setting or start or stop the service.
            if (updating) return;
            // only reachable when access granted (disabled otherwise); keep a guard anyway
            if (!NotificationAccess.isEnabled(this) && checked) {
                // Reverting with updating set prevents this same listener from running again for
                // the unchecked state.
                updating = true;
                autoSwitch.setChecked(false);
                updating = false;
                NotificationAccess.openSettings(this);
                return;
            }
            // The preference is stored first; the keep-alive service then runs only when the
            // switch is on and access is granted, and is stopped in every other case.
            settings.setAutoEnabled(checked);
            if (checked && NotificationAccess.isEnabled(this)) {
                AutoKeepAliveService.start(this);
            } else {
                AutoKeepAliveService.stop(this);
            }
        });

        bindBottomNav("mine");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is repainted from local data first, then again by the sync callback, so stale
        // counts show until the pull finishes.
        refresh();
        refreshUpdateBadge();
        // Pull fresh data whenever the profile is opened while signed in.
        if (settings.isLoggedIn()) {
            SyncManager.get().syncAsync(this, (ok, msg) -> {
                if (!isFinishing()) refresh();
            });
        }
    }

    /** A red dot + "有新版本" when the cached check found something newer. */
    private void refreshUpdateBadge() {
        // Compares the cached remote version code with the installed one. For example, remote 12
        // and local 10 shows the dot and "有新版本". Remote 12 and local 12 clears the cached flag.
        // Remote 0, meaning nothing cached, shows the version name.
        int remote = settings.updateAvailableVersion();
        int local = VersionInfo.versionCode(this);
        boolean outdated = remote > local;
        if (remote > 0 && local >= remote) {
            // Installed version caught up: clear the flag.
            settings.clearUpdateAvailable();
            outdated = false;
        }
        updateDot.setVisibility(outdated ? android.view.View.VISIBLE : android.view.View.GONE);
        updateValue.setText(outdated ? "有新版本" : "v" + VersionInfo.versionName(this));
        updateValue.setTextColor(getColor(outdated ? R.color.danger : R.color.ink_soft));
    }

    private void refresh() {
        boolean granted = NotificationAccess.isEnabled(this);

        // Enabling and checking happen inside the updating guard; the stored preference is kept
        // even when access is revoked, and the switch simply shows unchecked until access returns.
        updating = true;
        autoSwitch.setEnabled(granted);
        autoSwitch.setChecked(granted && settings.autoEnabled());
        updating = false;

        if (granted) {
            permStatus.setText("已授权，支付后自动识别");
            permValue.setText("已开启");
            permValue.setTextColor(getColor(R.color.accent));
        } else {
            permStatus.setText("未授权，自动记账无法工作");
            permValue.setText("去开启");
            permValue.setTextColor(getColor(R.color.danger));
        }

        // The same pending count feeds both the pending row and the stat card.
        int pending = db.pendingCount();
        pendingValue.setText(pending + " 笔");
        minePending.setText(String.valueOf(pending));

        long budget = settings.budget();
        // A budget of zero or less counts as not set.
        budgetValue.setText(budget > 0 ? "¥" + Money.format(budget) : "未设置");

        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the +1 turns March (2) into 3 before the current
        // month's start and end bounds are computed.
        long from = Dates.monthStart(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        long to = Dates.monthEnd(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        // The count and auto-count stats cover only the current calendar month.
        Summary s = db.summary(from, to);
        mineCount.setText(String.valueOf(s.count));
        mineAuto.setText(String.valueOf(db.autoCount(from, to)));

        refreshAccount();
    }

    /** Profile card + account rows. */
    private void refreshAccount() {
        // Run before list() so the signed-in account is included in the history count and the
        // visibility checks below.
        accounts.ensureFromSession(settings); // make sure the signed-in account is in the history
        boolean loggedIn = settings.isLoggedIn();
        refreshProfile(loggedIn);
        boolean hasAccounts = !accounts.list().isEmpty();

        rowSync.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        rowSwitch.setVisibility(hasAccounts ? View.VISIBLE : View.GONE);
        switchSub.setText(accounts.list().size() + " 个历史账号");

        rowServer.setVisibility(View.GONE); // the server address is edited by long-pressing the version
        rowLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        accountDivider1.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        accountDivider2.setVisibility(hasAccounts ? View.VISIBLE : View.GONE);
        accountDivider3.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        // The signed-out view returns early, so the sync text is never updated while rowSync is
        // hidden.
        if (!loggedIn) {
            accountTitle.setText("登录 / 注册");
            accountSub.setText("把账本同步到这台电脑");
            accountValue.setText("去登录");
            accountValue.setTextColor(getColor(R.color.accent));
            if (profileSync != null) profileSync.setText("● 本地");
            return;
        }

        String name = settings.nickname();
        // An empty nickname falls back to the email as the display title.
        accountTitle.setText(name.isEmpty() ? settings.email() : name);
        accountSub.setText(settings.email());

        // Sync status precedence is running, then pending changes, then synced. The value colour
        // depends only on pending, so it stays accent while a sync with pending rows is running.
        int pending = db.pendingSyncCount();
        boolean running = SyncManager.get().isRunning();

        accountValue.setText("已登录");
        accountValue.setTextColor(getColor(R.color.accent));

        long last = settings.lastSyncAt();
        String lastText = last > 0 ? "上次同步：" + Dates.relativeTime(last) : "还没有同步过";
        if (running) {
            syncValue.setText("同步中");
            syncSub.setText("正在和服务器同步…");
            if (profileSync != null) profileSync.setText("● 同步中");
        } else if (pending > 0) {
            syncValue.setText("同步");
            syncSub.setText(pending + " 笔待同步 · " + lastText);
            if (profileSync != null) profileSync.setText("● 待同步");
        } else {
            syncValue.setText("已同步");
            syncSub.setText(lastText);
            if (profileSync != null) profileSync.setText("● 已同步");
        }
        syncValue.setTextColor(getColor(pending > 0 ? R.color.accent : R.color.ink_muted));
    }

    private void refreshProfile(boolean loggedIn) {
        if (!loggedIn) {
            profileAvatar.setImageResource(R.mipmap.ic_launcher);
            profileName.setText("轻账");
            profileSub.setText("自动记账 · 本地优先");
            return;
        }
        // The avatar is looked up by the current userId, so each account in the history shows its
        // own image after a switch.
        android.graphics.Bitmap custom = AvatarStore.load(this, settings.userId());
        if (custom != null) {
            profileAvatar.setImageBitmap(custom);
        } else {
            // No custom avatar: fall back to the app icon.
            profileAvatar.setImageResource(R.mipmap.ic_launcher);
        }
        String name = settings.nickname();
        profileName.setText(name.isEmpty() ? settings.email() : name);
        profileSub.setText(settings.email());
    }

    // ---- avatar --------------------------------------------------------

    private void showAvatarOptions() {
        boolean hasCustom = AvatarStore.has(this, settings.userId());
        // The second item exists only when a custom avatar is saved, so the else branch below is
        // reached only for "恢复默认头像".
        String[] items = hasCustom
                ? new String[]{"从相册选择", "恢复默认头像"}
                : new String[]{"从相册选择"};
        new AlertDialog.Builder(this)
                .setTitle("更换头像")
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        pickAvatar();
                    } else {
                        AvatarStore.delete(this, settings.userId());
                        refreshAccount();
                        android.widget.Toast.makeText(this, "已恢复默认头像",
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void pickAvatar() {
        // The chosen image URI comes back in onActivityResult under REQUEST_AVATAR, which passes
        // it to saveAvatarAsync.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, REQUEST_AVATAR);
    }

    private void saveAvatarAsync(android.net.Uri uri) {
        android.widget.Toast.makeText(this, "正在保存头像…",
                android.widget.Toast.LENGTH_SHORT).show();
        // The userId is read on the UI thread before the worker starts, so the image is saved
        // under the account that was active when it was picked.
        long uid = settings.userId();
        new Thread(() -> {
            // The worker uses the application context, and the UI update is skipped if the
            // activity is finishing by the time the save completes.
            boolean ok = AvatarStore.save(getApplicationContext(), uid, uri);
            runOnUiThread(() -> {
                if (isFinishing()) return;
                refreshAccount();
                android.widget.Toast.makeText(this,
                        ok ? "头像已更新" : "头像保存失败，请换一张图片",
                        android.widget.Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    /** Push pending changes and pull authoritative state from the server. */
    private void syncNow(boolean userInitiated) {
        // Signed-out users go to login instead. While a sync is already running, no second one
        // starts, and only a user-initiated tap gets told so.
        if (!settings.isLoggedIn()) {
            open(AuthActivity.class);
            return;
        }
        if (SyncManager.get().isRunning()) {
            if (userInitiated) android.widget.Toast.makeText(this,
                    "正在同步，请稍候", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (userInitiated) android.widget.Toast.makeText(this,
                "正在连接电脑服务器…", android.widget.Toast.LENGTH_SHORT).show();
        // The result message is shown only for user-initiated syncs, but the page is repainted
        // either way.
        SyncManager.get().syncAsync(this, (ok, msg) -> {
            if (isFinishing()) return;
            refresh();
            if (userInitiated) {
                android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }

    private void editServer() {
        android.widget.FrameLayout holder = new android.widget.FrameLayout(this);
        holder.setPadding(dp(22), dp(8), dp(22), 0);
        android.widget.EditText input = new android.widget.EditText(this);
        input.setText(settings.serverUrl());
        input.setSingleLine(true);
        input.setTextSize(13);
        input.setTextColor(getColor(R.color.ink));
        input.setGravity(android.view.Gravity.CENTER_VERTICAL);
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(dp(12), 0, dp(12), 0);
        holder.addView(input, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(50)));
        // The positive button gets a null listener here and is rewired in the show listener.
        // Replacing its click handler after the dialog is shown stops the automatic dismiss, so
        // invalid input keeps the dialog open.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("服务器地址")
                // Warn that changing the server logs out.
                .setMessage(settings.isLoggedIn()
                        ? "修改服务器会退出当前账号，本机账目会保留。"
                        : "填写这台电脑的服务器地址")
                .setView(holder)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", null)
                .create();
        dialog.setOnShowListener(dlg ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    String url = ApiClient.normalizeBase(input.getText().toString());
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        android.widget.Toast.makeText(this, "地址要以 http:// 开头",
                                android.widget.Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Changing the server ends the current session.
                    boolean changed = !url.equals(settings.serverUrl());
                    settings.setServerUrl(url);
                    if (changed && settings.isLoggedIn()) {
                        settings.clearSession();
                    }
                    dialog.dismiss();
                    refresh();
                    android.widget.Toast.makeText(this, "服务器地址已更新",
                            android.widget.Toast.LENGTH_SHORT).show();
                }));
        dialog.show();
        // The cursor moves to the end of the prefilled address once the dialog is showing.
        input.setSelection(input.getText().length());
    }

    // ---- account switching --------------------------------------------

    /** Pick a remembered account to switch to (or add a new one). */
    private void showAccountPicker() {
        // Each label is the nickname, or the email when the nickname is empty, plus a current
        // marker. The email goes on a second line, and accounts without a stored token are flagged
        // for re-login. With no remembered accounts, the picker is skipped and the add-account
        // flow opens directly.
        accounts.ensureFromSession(settings);
        List<AccountStore.Account> list = accounts.list();
        if (list.isEmpty()) {
            openAddAccount();
            return;
        }
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            AccountStore.Account a = list.get(i);
            StringBuilder sb = new StringBuilder(a.nickname.isEmpty() ? a.email : a.nickname);
            if (a.userId == settings.userId()) sb.append("（当前）");
            sb.append("\n").append(a.email);
            if (!a.hasToken()) sb.append(" · 需重新登录");
            labels[i] = sb.toString();
        }
        // The negative button adds an account and the positive button cancels.
        new AlertDialog.Builder(this)
                .setTitle("切换账号")
                .setItems(labels, (d, which) -> onPickAccount(list.get(which)))
                .setNegativeButton("添加账号", (d, w) -> openAddAccount())
                .setPositiveButton("取消", null)
                .show();
    }

    private void onPickAccount(AccountStore.Account a) {
        // Picking the current account does nothing. A tokenless one opens login with its email
        // filled in, and any other goes through the sync-first switch.
        if (a.userId == settings.userId()) return; // already here
        if (!a.hasToken()) {
            openAccountLogin(a.email); // no token: log in again
            return;
        }
        requestSwitch(a);
    }

    /** Flush the current account first; it must not be left dirty behind us. */
    private void requestSwitch(AccountStore.Account a) {
        // A switch is refused while a sync runs. With unsynced rows, a sync runs first and the
        // switch continues only if it succeeds, because doSwitch wipes the local database.
        if (SyncManager.get().isRunning()) {
            android.widget.Toast.makeText(this,
                    "正在同步，请稍后再切换",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (db.pendingSyncCount() > 0) {
            android.widget.Toast.makeText(this, "先同步当前账号…",
                    android.widget.Toast.LENGTH_SHORT).show();
            SyncManager.get().syncAsync(this, (ok, msg) -> {
                if (isFinishing()) return;
                if (ok) {
                    validateAndSwitch(a);
                } else {
                    android.widget.Toast.makeText(this,
                            "当前账号还有未同步账目，先同步成功再切换：" + msg,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        validateAndSwitch(a);
    }

    /** Before committing, confirm the remembered token still belongs to a user. */
    private void validateAndSwitch(AccountStore.Account a) {
        // The candidate's stored token is checked against the server on a named background thread;
        // a null err means the call returned without throwing.
        android.widget.Toast.makeText(this, "正在检查账号…",
                android.widget.Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            String err = null;
            try {
                ApiClient.me(settings.serverUrl(), a.token);
            } catch (ApiClient.ApiException e) {
                // HTTP 401 maps to the expiry text, other API errors keep their own message, and
                // any other exception is reported as the server being unreachable.
                err = e.status == HttpURLConnection.HTTP_UNAUTHORIZED
                        ? "登录已过期，请重新登录" : e.getMessage();
            } catch (Exception e) {
                err = "连不上服务器，请稍后再试";
            }
            final String finalErr = err;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                if (finalErr == null) {
                    doSwitch(a);
                } else {
                    // Expiry is recognised by matching the exact message text set above, so both
                    // literals must change together. Only then is the remembered token dropped and
                    // login opened for that email.
                    if ("登录已过期，请重新登录".equals(finalErr)) {
                        accounts.clearToken(a.userId);
                        openAccountLogin(a.email);
                    }
                    android.widget.Toast.makeText(this, finalErr,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
        }, "valronix-account-check").start();
    }

    private void doSwitch(AccountStore.Account a) {
        // Drop the old user's rows so nothing crosses over. Safe because
        // we only switch once the outgoing account is fully synced.
        db.clearAll();
        settings.useAccount(a);
        accounts.save(a);
        // Pull the new account's ledger right away so the page isn't empty.
        SyncManager.get().syncAsync(this, (ok, msg) -> {
            if (isFinishing()) return;
            refresh();
            if (!ok) android.widget.Toast.makeText(this,
                    "账号已切换，但拉取数据失败：" + msg,
                    android.widget.Toast.LENGTH_LONG).show();
        });
        refresh();
        android.widget.Toast.makeText(this,
                "已切换到 " + (a.nickname.isEmpty() ? a.email : a.nickname),
                android.widget.Toast.LENGTH_LONG).show();
    }

    /** Open the auth screen to add another account. */
    private void openAddAccount() {
        // Same guard as requestSwitch: AuthActivity opens only when no sync is running and the
        // current account has nothing pending, or a sync of it has just succeeded. The local
        // database is not cleared here.
        if (SyncManager.get().isRunning()) {
            android.widget.Toast.makeText(this,
                    "正在同步，请稍后再添加账号",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (db.pendingSyncCount() > 0) {
            android.widget.Toast.makeText(this, "先同步当前账号…",
                    android.widget.Toast.LENGTH_SHORT).show();
            SyncManager.get().syncAsync(this, (ok, msg) -> {
                if (isFinishing()) return;
                if (ok) {
                    startActivity(new Intent(this, AuthActivity.class));
                } else {
                    android.widget.Toast.makeText(this,
                            "当前账号还有未同步账目，先同步成功再添加：" + msg,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        startActivity(new Intent(this, AuthActivity.class));
    }

    /** Open auth screen pre-filled with an account's email (re-login). */
    private void openAccountLogin(String email) {
        // The email travels in AuthActivity.EXTRA_EMAIL so the login screen can prefill it.
        Intent i = new Intent(this, AuthActivity.class);
        i.putExtra(AuthActivity.EXTRA_EMAIL, email);
        startActivity(i);
    }

    private void confirmLogout() {
        // Three paths: cancel; "直接退出", which logs out and discards any unsynced changes; and the
        // positive button, which syncs first and logs out only if the sync succeeds, otherwise
        // showing the sync message and staying signed in.
        int pending = db.pendingSyncCount();
        String msg = "退出后本机账本会清空，服务器上的账目会保留。"
                + (pending > 0 ? "\n\n有 " + pending + " 笔修改还没同步，建议先同步。" : "");
        new AlertDialog.Builder(this)
                .setTitle("退出登录？")
                .setMessage(msg)
                .setNegativeButton("取消", null)
                .setNeutralButton("直接退出", (d, w) -> doLogout())
                .setPositiveButton(pending > 0 ? "先同步并退出" : "同步并退出",
                        (d, w) -> SyncManager.get().syncAsync(this, (ok, m) -> {
                            if (isFinishing()) return;
                            if (ok) doLogout();
                            else android.widget.Toast.makeText(this, m,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }))
                .show();
    }

    private void doLogout() {
        // best-effort: tell server, then drop local state
        String base = settings.serverUrl();
        String token = settings.token();
        if (!token.isEmpty()) {
            // The server logout runs in the background, its errors are ignored, and local teardown
            // does not wait for it.
            new Thread(() -> {
                try {
                    ApiClient.logout(base, token);
                } catch (Exception ignored) {
                }
            }).start();
        }
        long uid = settings.userId();
        // Local ledger rows are cleared, then the session. The remembered account keeps its entry
        // but loses its token, so picking it later asks for a fresh login.
        db.clearAll();
        settings.clearSession();
        if (uid > 0) accounts.clearToken(uid); // its token is dead on the server now
        refresh();
        android.widget.Toast.makeText(this, "已退出，本机账本已清空；账号已保留在历史账号中",
                android.widget.Toast.LENGTH_LONG).show();
    }

    /** Export all transactions as a CSV file. */
    private void exportCsv() {
        // An empty ledger is reported before the save dialog opens. The suggested file name embeds
        // a timestamp formatted by Dates.forFile.
        if (db.allTransactions().isEmpty()) {
            android.widget.Toast.makeText(this, "还没有账目可以导出",
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/csv");
        i.putExtra(Intent.EXTRA_TITLE, "轻账账单_" + Dates.forFile(System.currentTimeMillis()) + ".csv");
        startActivityForResult(i, REQUEST_EXPORT);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled pickers or results without data are ignored. Avatar results are handed to
        // saveAvatarAsync, and only REQUEST_EXPORT continues to the CSV write.
        if (result != android.app.Activity.RESULT_OK || data == null) return;
        if (request == REQUEST_AVATAR) {
            android.net.Uri uri = data.getData();
            if (uri != null) saveAvatarAsync(uri);
            return;
        }
        if (request != REQUEST_EXPORT) return;
        android.net.Uri uri = data.getData();
        if (uri == null) return;
        android.widget.Toast.makeText(this, "正在导出…",
                android.widget.Toast.LENGTH_SHORT).show();
        // The transactions are reread and written on a worker thread, and try-with-resources
        // closes the stream on both success and failure.
        new Thread(() -> {
            boolean ok = false;
            try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                // A null stream is turned into an exception so it lands in the failure branch with
                // the same toast as any other error.
                if (os == null) throw new IllegalStateException("no stream");
                String csv = CsvExporter.build(db.allTransactions());
                // UTF-8 BOM so Excel opens Chinese correctly
                os.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
                // The CSV text is written as UTF-8 bytes right after the three BOM bytes.
                os.write(csv.getBytes("UTF-8"));
                os.flush();
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            final boolean success = ok;
            runOnUiThread(() -> android.widget.Toast.makeText(this,
                    success ? "账单已导出，可用 Excel 打开"
                            : "导出失败，请重试",
                    android.widget.Toast.LENGTH_LONG).show());
        }).start();
    }

    private void confirmClear() {
        // Sign-in state is captured when the dialog opens. Signed-in users clear the server first,
        // while signed-out users clear only the local database, at once.
        boolean loggedIn = settings.isLoggedIn();
        String msg = "账目、自动识别记录和待确认账单都会被删除，且无法恢复。"
                + (loggedIn ? "\n\n当前已登录，服务器上的账目也会一起清空。" : "");
        new AlertDialog.Builder(this)
                .setTitle("清空所有数据？")
                .setMessage(msg)
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", (d, w) -> {
                    if (loggedIn) clearRemoteThenLocal();
                    else {
                        db.clearAll();
                        refresh();
                        android.widget.Toast.makeText(this, "已清空",
                                android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /** Wipe the server ledger, then the local one. */
    private void clearRemoteThenLocal() {
        android.widget.Toast.makeText(this, "正在清空服务器账目…",
                android.widget.Toast.LENGTH_SHORT).show();
        // Local rows are removed only after the server call succeeds. On a 401, the session is
        // dropped and the page repaints as signed out. On any other error, both session and local
        // data are kept.
        new Thread(() -> {
            try {
                ApiClient.clearAll(settings.serverUrl(), settings.token());
                runOnUiThread(() -> {
                    db.clearAll();
                    refresh();
                    android.widget.Toast.makeText(this,
                            "本机和服务器上的账目已清空",
                            android.widget.Toast.LENGTH_LONG).show();
                });
            } catch (ApiClient.ApiException e) {
                if (e.status == HttpURLConnection.HTTP_UNAUTHORIZED) settings.clearSession(); // token died → re-login
                runOnUiThread(() -> {
                    refresh();
                    android.widget.Toast.makeText(this,
                            "服务器未清空：" + e.getMessage(),
                            android.widget.Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> android.widget.Toast.makeText(this,
                        "连接不到电脑服务器，未清空",
                        android.widget.Toast.LENGTH_LONG).show());
            }
        }).start();
    }

}
