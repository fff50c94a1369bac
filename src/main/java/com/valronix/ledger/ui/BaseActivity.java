/*
 * Base class for the app's screens. onCreate passes the app version to ApiClient and colors the
 * status and navigation bars. onResume, except in AddActivity, schedules TransferPrompt.maybeShow
 * after 700 ms. On MainActivity, AutoActivity, SettingsActivity and StatsActivity it also
 * schedules an update check at 100 ms, a message check at 2200 ms and a stats report at 2800 ms.
 * Both dialog checks step aside while the other dialog is showing. The class also offers helpers
 * for bottom navigation, screen transitions, haptics and colors.
 */
package com.valronix.ledger.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.data.VersionInfo;
import com.valronix.ledger.sync.ApiClient;
import com.valronix.ledger.sync.UpdateManager;

/** 所有页面的基类：统一状态栏、震动反馈、页面跳转、底部导航。 */
public abstract class BaseActivity extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ApiClient.setClientVersion(VersionInfo.versionName(this), VersionInfo.versionCode(this));
        // 状态栏米色，图标用深色
        getWindow().setStatusBarColor(getColor(R.color.cream));
        // Below API 26 the light navigation bar flag is unavailable, so the bar takes the darker
        // accent color instead of the light surface color.
        getWindow().setNavigationBarColor(getColor(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? R.color.surface : R.color.accent_dark));
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Rounds to the nearest pixel: 18 dp at density 2.75 gives 49.5, which rounds to 50.
     */
    protected int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    @Override protected void onResume() {
        super.onResume();
        // 任意页回到前台都检查一次转账结果；录入页（AddActivity）不打断输入。
        if (this instanceof AddActivity) return;
        // Because of the 700 ms delay, the update check at 100 ms usually runs first. That check
        // skips itself while the transfer prompt is showing, and this callback skips while the
        // update dialog is showing.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            // 更新弹窗已在展示就跳过转账检测
            if (UpdateManager.isShowing()) return;
            TransferPrompt.maybeShow(this, this::onTransferPromptDone);
        }, 700);
        // 只有四个底部 tab 页会检查更新、消息并上报
        if (this instanceof MainActivity || this instanceof AutoActivity
                || this instanceof SettingsActivity || this instanceof StatsActivity) {
            // 各项检测错开时间执行
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // 转账弹窗可能已先冒出，这里让位给它
                if (!isFinishing() && !TransferPrompt.isShowing()) {
                    UpdateManager.checkAsync(this, false);
                }
            }, 100);
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                if (!isFinishing() && !TransferPrompt.isShowing()) {
                    MessageManager.checkAsync(this);
                }
            }, 2200);
            // 页面留痕上报，排在更新/消息检测之后
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                // The report is skipped only when the activity is finishing; a showing dialog does
                // not hold it back.
                if (!isFinishing()) StatsReporter.reportAsync(this);
            }, 2800);
        }
    }

    /** 转账提示结束后的回调，子类可覆写 */
    protected void onTransferPromptDone() {}

    /** 底部导航栏。传入当前页名：records主页 stats统计 mine我的 */
    protected void bindBottomNav(String active) {
        View nr = findViewById(R.id.nav_records), ns = findViewById(R.id.nav_stats),
                nm = findViewById(R.id.nav_mine);
        // Layouts without the bottom bar return here. Only nav_records is tested, so the three nav
        // views are expected to appear together.
        if (nr == null) return;
        boolean isR = "records".equals(active), isS = "stats".equals(active),
                isM = "mine".equals(active);
        paintNav(nr, R.id.nav_records_icon, R.id.nav_records_label, isR);
        paintNav(ns, R.id.nav_stats_icon, R.id.nav_stats_label, isS);
        paintNav(nm, R.id.nav_mine_icon, R.id.nav_mine_label, isM);
        // Records goes through openRoot to reuse the existing MainActivity and clear the screens
        // above it, while stats and mine open new instances with the slide animation. Tapping the
        // current screen's own tab does nothing.
        nr.setOnClickListener(v -> { if (!(this instanceof MainActivity)) openRoot(MainActivity.class); });
        ns.setOnClickListener(v -> { if (!(this instanceof StatsActivity)) open(StatsActivity.class); });
        nm.setOnClickListener(v -> { if (!(this instanceof SettingsActivity)) open(SettingsActivity.class); });
    }

    private void paintNav(View root, int iconId, int labelId, boolean on) {
        ImageView icon = root.findViewById(iconId);
        TextView label = root.findViewById(labelId);
        int color = getColor(on ? R.color.accent : R.color.nav_inactive);
        icon.setColorFilter(color);
        label.setTextColor(color);
        label.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** 轻震动反馈 */
    protected void tap(View v) {
        if (v != null) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    protected void open(Class<?> c) {
        startActivity(new Intent(this, c));
        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_out);
    }

    /** 底栏切页：回到已有页面并清掉其上的页面，无切换动画 */
    protected void openRoot(Class<?> c) {
        Intent i = new Intent(this, c);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        // Passing 0 for both animations turns off the transition.
        overridePendingTransition(0, 0);
    }

    protected void tintStatusBar(int color, boolean darkIcons) {
        getWindow().setStatusBarColor(color);
        // With darkIcons false all flags are cleared, including the light navigation flag that
        // onCreate set.
        int flags = darkIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && darkIcons) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    // 便捷取色
    protected int ink() { return getColor(R.color.ink); }
    protected int muted() { return getColor(R.color.ink_muted); }
    protected int accent() { return getColor(R.color.accent); }
    /**
     * Opaque white as a framework colour rather than a color resource.
     */
    protected int white() { return Color.WHITE; }
}
