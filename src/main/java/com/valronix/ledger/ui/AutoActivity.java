/*
 * Shows and edits the automatic bookkeeping settings, a health panel for notification capture, and
 * a list of recent captures. onCreate wires views and listeners once; onResume calls refresh,
 * which copies Settings into the switches under the updating flag, starts or stops
 * AutoKeepAliveService, then redraws the health panel and the recent list. Switch listeners write
 * straight back to Settings. The reminder switch is the exception: on API 33 and later it may
 * first go through a POST_NOTIFICATIONS request, whose result lands in onRequestPermissionsResult.
 * Rows in the recent list open AddActivity with either a pending id or a transaction id.
 */
package com.valronix.ledger.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.auto.AutoGuardian;
import com.valronix.ledger.auto.AutoKeepAliveService;
import com.valronix.ledger.auto.AutoLedgerService;
import com.valronix.ledger.auto.NotificationLog;
import com.valronix.ledger.data.Capture;
import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.NotificationAccess;
import com.valronix.ledger.util.SourceLabels;

import java.util.List;

public class AutoActivity extends BaseActivity {

    /**
     * Request code used by both POST_NOTIFICATIONS requests; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int REQUEST_NOTIFY = 51;

    private LedgerDb db;
    private Settings settings;
    private Switch importSwitch, notifySwitch, wechatSwitch, alipaySwitch, bankSwitch;
    private TextView pendingCount;
    private TextView guardianStatus, guardianAccess, guardianBattery,
            guardianAutostart, guardianService, guardianLast;
    private TextView guardianCheck, guardianNotificationSettings;
    private LinearLayout recentList;
    /**
     * Set while refresh or the permission result sets switch states in code, so the change
     * listeners skip writing those same values back into Settings.
     */
    private boolean updating;
    /**
     * True only when the request came from the user turning the reminder switch on. It decides
     * whether a denial shows the long toast, so a denial of the request made at the end of
     * onCreate shows none.
     */
    private boolean notifyRequestPending;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_auto);
        db = LedgerDb.get(this);
        settings = new Settings(this);

        importSwitch = findViewById(R.id.switch_import);
        notifySwitch = findViewById(R.id.switch_notify);
        wechatSwitch = findViewById(R.id.switch_wechat);
        alipaySwitch = findViewById(R.id.switch_alipay);
        bankSwitch = findViewById(R.id.switch_bank);
        pendingCount = findViewById(R.id.auto_pending_count);
        recentList = findViewById(R.id.recent_list);
        guardianStatus = findViewById(R.id.guardian_status);
        guardianAccess = findViewById(R.id.guardian_access);
        guardianBattery = findViewById(R.id.guardian_battery);
        guardianAutostart = findViewById(R.id.guardian_autostart);
        guardianService = findViewById(R.id.guardian_service);
        guardianLast = findViewById(R.id.guardian_last);
        guardianCheck = findViewById(R.id.guardian_check);
        guardianNotificationSettings = findViewById(R.id.guardian_notification_settings);

        findViewById(R.id.auto_back).setOnClickListener(v -> finish());
        findViewById(R.id.auto_pending_card).setOnClickListener(v -> open(PendingActivity.class));
        findViewById(R.id.auto_debug_btn).setOnClickListener(v -> showNotificationLog());
        guardianNotificationSettings.setOnClickListener(v -> {
            tap(v);
            NotificationAccess.openSettings(this);
        });
        // Without notification access this only opens that settings page. Otherwise it starts the
        // keep-alive service, forces a rebind, and redraws the panel twice, at 2.4 s and 5.2 s, so
        // a connection that comes up late still shows.
        guardianCheck.setOnClickListener(v -> {
            if (!NotificationAccess.isEnabled(this)) {
                NotificationAccess.openSettings(this);
                return;
            }
            AutoKeepAliveService.start(this);
            AutoLedgerService.forceRebind(this);
            Toast.makeText(this, "正在重新连接监听…", Toast.LENGTH_SHORT).show();
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(this::refreshGuardian, 2400);
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(this::refreshGuardian, 5200);
            // openBatterySettings repeats the access check, which has already passed on this path.
            if (!AutoGuardian.isBatteryWhitelisted(this)) openBatterySettings();
        });

        // Each switch listener does nothing while updating is true.
        importSwitch.setOnCheckedChangeListener((c, on) -> { if (!updating) settings.setAutoImport(on); });
        notifySwitch.setOnCheckedChangeListener((c, on) -> {
            if (updating) return;
            // Turning the switch on without the runtime permission on API 33+ does not save the
            // setting here. The switch stays on until onRequestPermissionsResult sets both the
            // setting and the switch to the grant outcome. Turning it off always saves directly.
            if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                notifyRequestPending = true;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIFY);
                return;
            }
            settings.setNotifyAuto(on);
        });
        wechatSwitch.setOnCheckedChangeListener((c, on) -> { if (!updating) settings.setSourceWechat(on); });
        alipaySwitch.setOnCheckedChangeListener((c, on) -> { if (!updating) settings.setSourceAlipay(on); });
        bankSwitch.setOnCheckedChangeListener((c, on) -> { if (!updating) settings.setSourceBank(on); });

        // If the setting is already on but the permission is missing, ask again at startup.
        // notifyRequestPending stays false, so a denial here only turns the setting off, without a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && settings.notifyAuto()
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFY);
        }
    }

    /**
     * Refreshing on every resume picks up changes made in system settings pages or in AddActivity
     * screens opened from this list.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQUEST_NOTIFY) {
            // An empty results array counts as denied.
            boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            // The updating guard keeps setChecked from re-entering the switch listener; the
            // setting has already been written on the line above.
            updating = true;
            settings.setNotifyAuto(ok);
            notifySwitch.setChecked(ok);
            updating = false;
            if (ok) Toast.makeText(this, "入账提醒已开启", Toast.LENGTH_SHORT).show();
            else if (notifyRequestPending)
                Toast.makeText(this, "未开启通知权限，仍会静默记账", Toast.LENGTH_LONG).show();
            notifyRequestPending = false;
        }
    }

    private void refresh() {
        boolean granted = NotificationAccess.isEnabled(this);
        // Below API 33 there is no runtime permission, so it counts as granted. The switch shows
        // on only when both the setting and the permission hold, and the stored setting itself is
        // left unchanged.
        boolean notifyGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        updating = true;
        importSwitch.setChecked(settings.autoImport());
        notifySwitch.setChecked(settings.notifyAuto() && notifyGranted);
        wechatSwitch.setChecked(settings.sourceWechat());
        alipaySwitch.setChecked(settings.sourceAlipay());
        bankSwitch.setChecked(settings.sourceBank());
        updating = false;
        pendingCount.setText(db.pendingCount() + " 笔");
        // The keep-alive service runs only while notification access is granted and autoEnabled is
        // true. Each resume applies this again, so revoking access elsewhere stops the service on
        // return.
        if (granted && settings.autoEnabled()) AutoKeepAliveService.start(this);
        else AutoKeepAliveService.stop(this);
        refreshGuardian();
        buildRecent();
    }

    private void refreshGuardian() {
        // Also reached from the delayed callbacks posted by the check button.
        if (guardianStatus == null) return;
        boolean access = NotificationAccess.isEnabled(this);
        boolean battery = AutoGuardian.isBatteryWhitelisted(this);
        boolean connected = AutoLedgerService.isConnected();
        long last = settings.lastNotificationAt();
        // The overall status is positive only when both notification access and battery
        // whitelisting hold. The service connection and the last-notification time are shown, but
        // they do not affect it.
        guardianStatus.setText(access && battery ? "运行正常" : "需要检查");
        guardianStatus.setBackgroundResource(access && battery
                ? R.drawable.bg_pill : R.drawable.bg_pill_warn);
        guardianStatus.setTextColor(getColor(access && battery
                ? R.color.accent : R.color.danger));
        guardianAccess.setText(access ? "已开启" : "未开启");
        guardianAccess.setTextColor(getColor(access ? R.color.accent : R.color.danger));
        guardianBattery.setText(battery ? "已加入白名单" : "未设置");
        guardianBattery.setTextColor(getColor(battery ? R.color.accent : R.color.danger));
        guardianAutostart.setText(AutoGuardian.autostartLabel());
        guardianService.setText(connected ? "心跳正常" : "未连接，正在重绑");
        guardianService.setTextColor(getColor(connected ? R.color.accent : R.color.danger));
        // A lastNotificationAt of 0 or less means nothing has been recorded; otherwise the time is
        // shown relative to now.
        guardianLast.setText(last > 0 ? Dates.relativeTime(last) : "暂无记录");
    }

    /**
     * Any exception from the power service counts as not ignoring optimizations, which sends
     * openBatterySettings down the per-package request path.
     */
    private boolean isIgnoringBatteryOptimizations() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
        } catch (Exception e) { return false; }
    }

    /** 最近收到的系统通知摘要：确认监听是否真的收到了通知。 */
    private void showNotificationLog() {
        java.util.List<NotificationLog.Item> logs = NotificationLog.recent(this);
        if (logs.isEmpty()) {
            Toast.makeText(this,
                    "还没有记录到通知。先打开通知读取权限，再让微信/支付宝发一条通知。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (NotificationLog.Item item : logs) {
            sb.append(Dates.shortDateTime(item.time)).append("  ")
                    .append(item.result).append('\n');
            sb.append("包名：").append(item.pkg).append('\n');
            if (!item.title.isEmpty()) sb.append("标题：").append(item.title).append('\n');
            // A null body prints as an empty content line. A body longer than 180 characters is
            // cut to its first 180 plus an ellipsis, so a 200-character body shows 180.
            String body = item.body == null ? "" : item.body;
            if (body.length() > 180) body = body.substring(0, 180) + "…";
            sb.append("内容：").append(body).append("\n\n");
        }
        android.widget.TextView tv = new android.widget.TextView(this);
        // trim drops the blank line left after the last entry.
        tv.setText(sb.toString().trim());
        tv.setTextSize(10);
        tv.setTextColor(getColor(R.color.ink_soft));
        tv.setTextIsSelectable(true);
        tv.setLineSpacing(0, 1.25f);
        tv.setPadding(dp(18), dp(8), dp(18), dp(8));
        // The ScrollView lets a long log scroll inside the dialog.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(tv);
        new android.app.AlertDialog.Builder(this)
                .setTitle("识别诊断")
                .setView(sv)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Without notification access this opens that page instead, so access is set up before
     * battery. If the app is already exempt, it opens the general optimization list; otherwise it
     * asks for this package directly. If that intent fails to start, it falls back to the app
     * details page, and a failure there is swallowed.
     */
    private void openBatterySettings() {
        if (!NotificationAccess.isEnabled(this)) {
            NotificationAccess.openSettings(this);
            return;
        }
        try {
            if (isIgnoringBatteryOptimizations()) {
                startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } else {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception e) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignore) {}
        }
    }

    private void buildRecent() {
        // Rebuilt from scratch on each refresh; clearing first keeps repeated resumes from
        // stacking duplicate rows.
        recentList.removeAllViews();
        // At most 12 captures are shown, in the order db.captures returns them.
        List<Capture> list = db.captures(-1, 12);
        if (list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("还没有识别记录。开启通知权限后，支付一笔试试。");
            empty.setTextColor(getColor(R.color.ink_muted));
            empty.setTextSize(10f);
            empty.setLineSpacing(0, 1.3f);
            empty.setPadding(0, dp(2), 0, dp(4));
            recentList.addView(empty);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Capture c = list.get(i);
            recentList.addView(recentRow(c), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // A 1 dp divider with 8 dp margins goes only between rows, so 3 captures give 3 rows
            // and 2 dividers.
            if (i < list.size() - 1) {
                View d = new View(this);
                d.setBackgroundColor(getColor(R.color.line));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
                lp.topMargin = dp(8); lp.bottomMargin = dp(8);
                recentList.addView(d, lp);
            }
        }
    }

    private View recentRow(Capture c) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(2), 0, dp(2));
        // status 0：待确认
        if (c.isPending()) {
            row.setBackgroundResource(R.drawable.bg_card_cream);
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
        }

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView emoji = new TextView(this);
        emoji.setText(Category.emojiOf(c.category, c.type));
        emoji.setTextSize(15f);
        head.addView(emoji);
        TextView name = new TextView(this);
        name.setText("  " + c.category);
        name.setTextSize(11f); name.setTextColor(getColor(R.color.ink));
        name.setTypeface(null, Typeface.BOLD);
        name.setIncludeFontPadding(false);
        head.addView(name);
        TextView st = new TextView(this);
        st.setText(statusLabel(c.status));
        st.setTextSize(8f);
        st.setIncludeFontPadding(false);
        st.setPadding(dp(5), dp(2), dp(5), dp(2));
        st.setBackgroundResource(c.isPending()
                ? R.drawable.bg_pill_warn : R.drawable.bg_tag_source);
        st.setTextColor(getColor(c.isPending()
                ? R.color.danger : R.color.ink_muted));
        LinearLayout.LayoutParams stp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        stp.leftMargin = dp(6);
        head.addView(st, stp);
        // A zero-width view with weight 1 takes the leftover width and pushes the amount to the
        // right edge.
        View flex = new View(this);
        head.addView(flex, new LinearLayout.LayoutParams(0, 1, 1));
        TextView amt = new TextView(this);
        amt.setText(Money.signed(c.amount, c.type));
        amt.setTextSize(12f);
        // type 1：收入
        amt.setTextColor(getColor(c.type == Transaction.TYPE_INCOME ? R.color.income : R.color.ink));
        amt.setTypeface(null, Typeface.BOLD);
        amt.setIncludeFontPadding(false);
        head.addView(amt);
        row.addView(head, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView meta = new TextView(this);
        // The source label comes from the package name via sourceOf; the time comes from
        // createdAt.
        meta.setText(SourceLabels.label(sourceOf(c.pkg)) + " · " + Dates.relativeTime(c.createdAt));
        meta.setTextSize(8f); meta.setTextColor(getColor(R.color.ink_muted));
        meta.setIncludeFontPadding(false);
        meta.setPadding(0, dp(3), 0, 0);
        row.addView(meta, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (c.body != null && !c.body.trim().isEmpty()) {
            TextView body = new TextView(this);
            // Newlines become spaces and the text is cut to 60 characters plus an ellipsis.
            // Single-line ellipsizing then trims whatever still does not fit the width.
            String src = c.body.replace('\n', ' ').trim();
            body.setText(src.length() > 60 ? src.substring(0, 60) + "…" : src);
            body.setTextSize(8f); body.setTextColor(getColor(R.color.ink_muted));
            body.setMaxLines(1); body.setEllipsize(TextUtils.TruncateAt.END);
            body.setPadding(0, dp(3), 0, 0);
            row.addView(body, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        // Pending rows open AddActivity with pending_id. Other rows open their transaction via
        // tx_id only when txId is positive, and rows with neither get no click listener.
        if (c.isPending()) {
            row.setOnClickListener(v -> {
                Intent i = new Intent(this, AddActivity.class);
                i.putExtra("pending_id", c.id);
                startActivity(i);
            });
        } else if (c.txId > 0) {
            row.setOnClickListener(v -> {
                Intent i = new Intent(this, AddActivity.class);
                i.putExtra("tx_id", c.txId);
                startActivity(i);
            });
        }
        return row;
    }

    /**
     * Any value other than 1 to 4, including 0, gets the pending label, though only status 0 gets
     * the pending styling in recentRow.
     */
    private static String statusLabel(int status) {
        if (status == Capture.STATUS_AUTO) return "已自动入账";
        if (status == Capture.STATUS_CONFIRMED) return "已确认";
        if (status == Capture.STATUS_IGNORED) return "已忽略";
        if (status == Capture.STATUS_DUPLICATE) return "重复";
        return "待确认";
    }

    /**
     * Maps a package name to a source key for SourceLabels. The order matters: the exact match for
     * com.tencent.mm comes first, then substring tests, so a package containing both alipay and
     * bank maps to alipay. Null and unmatched packages give other.
     */
    private static String sourceOf(String pkg) {
        if (pkg == null) return "other";
        if (pkg.equals("com.tencent.mm")) return "wechat";
        if (pkg.toLowerCase().contains("alipay")) return "alipay";
        if (pkg.contains("unionpay")) return "unionpay";
        if (pkg.contains("bank") || pkg.startsWith("com.icbc")
                || pkg.startsWith("com.ccb") || pkg.startsWith("com.chinamworld")
                || pkg.startsWith("com.cmbchina") || pkg.startsWith("com.bankcomm")) return "bank";
        return "other";
    }
}
