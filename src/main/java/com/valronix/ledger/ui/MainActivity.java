/*
 * Runs the home screen: one list whose header holds today's totals, the selected month's summary,
 * a budget card, an auto-capture status card, a sync badge and a quote, with that month's
 * transactions listed below. `monthStart` is the shared state, and every month control changes it
 * and then calls `refresh()`. `refresh()` re-reads the summaries, the transaction list and the
 * counters from `LedgerDb` and repaints every card. `onResume` drives the per-visit work:
 * scheduling, the keep-alive service, the welcome or update dialogs, a background sync and a quote
 * reload. After the transfer prompt (TransferPrompt) books or ignores a capture, it repaints.
 */
package com.valronix.ledger.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.ledger.R;
import com.valronix.ledger.adapter.TransactionAdapter;
import com.valronix.ledger.auto.AutoGuardian;
import com.valronix.ledger.auto.AutoKeepAliveService;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Settings;
import com.valronix.ledger.data.Summary;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.data.VersionInfo;
import com.valronix.ledger.sync.ContentManager;
import com.valronix.ledger.sync.SyncManager;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.util.NotificationAccess;
import com.valronix.ledger.widget.LedgerWidgetProvider;

import java.util.Calendar;
import java.util.List;

/**
 * 首页：本月收支概要与流水，支持按月切换，长按查看隐私说明。
 */
public class MainActivity extends BaseActivity {

    /**
     * Opened once in `onCreate`; `refresh` and the card helpers read summaries, counts and pending
     * captures through it.
     */
    private LedgerDb db;
    private Settings settings;
    private TransactionAdapter adapter;

    /**
     * Start of the month on screen, as returned by `Dates.monthStart`. It survives recreation
     * through `onSaveInstanceState`, and `refresh` resets it to the current month if it is not
     * positive.
     */
    private long monthStart;

    // 首页主体：今日与本月
    private TextView todayDate;
    private TextView todayExpense;
    private TextView todayIncome;

    private TextView monthLabel, monthToday;
    private TextView summaryExpense, summaryIncome, summaryBalance;
    private TextView budgetLink;
    private View budgetArea;
    private ProgressBar budgetProgress;
    private TextView budgetText;
    private com.valronix.ledger.view.BudgetRingView budgetRing;
    private TextView autoTitle, autoSub, autoAction;
    private TextView recentCount;
    private TextView headerBadge;
    private TextView homeGreeting;
    private TextView quoteText, quoteMeta;
    private View autoCard;
    private View emptyCard;
    private ListView listView;
    /**
     * Set after the first non-empty list gets its entry animation, so switching months does not
     * replay it.
     */
    private boolean listAnimated;
    /**
     * Limits `maybeWelcome` to one check per activity instance, even though `onResume` runs on
     * every return.
     */
    private boolean welcomeChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        db = LedgerDb.get(this);
        settings = new Settings(this);
        // Defaults to the current month; `Calendar.MONTH` is 0-based, so 1 is added to match the
        // 1-based month `Dates.monthStart` takes.
        monthStart = Dates.monthStart(Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH) + 1);
        if (savedInstanceState != null) {
            // A month saved before recreation wins over the default; the same key is written in
            // `onSaveInstanceState`.
            monthStart = savedInstanceState.getLong("month_start", monthStart);
        }

        // 汇总与操作区作为列表头，与最近流水同处一个列表。
        listView = findViewById(R.id.tx_list);
        // Inflating against `listView` with attach=false lets the layout params resolve without
        // attaching; `addHeaderView` does the attaching.
        View header = LayoutInflater.from(this).inflate(R.layout.main_header, listView, false);
        // The header is added as not selectable. It occupies the first list position, so row taps
        // pass a transaction id through the adapter callback instead of a list position.
        listView.addHeaderView(header, null, false);
        // Tapping a row opens `AddActivity` with that row's id under `tx_id`.
        adapter = new TransactionAdapter(this, id -> {
            Intent it = new Intent(this, AddActivity.class);
            it.putExtra("tx_id", id);
            startActivity(it);
        });
        listView.setAdapter(adapter);

        monthLabel = header.findViewById(R.id.month_label);
        monthToday = header.findViewById(R.id.month_today);
        summaryExpense = header.findViewById(R.id.summary_expense);
        summaryIncome = header.findViewById(R.id.summary_income);
        summaryBalance = header.findViewById(R.id.summary_balance);
        budgetLink = header.findViewById(R.id.budget_link);
        budgetArea = header.findViewById(R.id.budget_area);
        budgetProgress = header.findViewById(R.id.budget_progress);
        budgetText = header.findViewById(R.id.budget_text);
        budgetRing = header.findViewById(R.id.budget_ring);
        autoTitle = header.findViewById(R.id.auto_title);
        autoSub = header.findViewById(R.id.auto_sub);
        autoAction = header.findViewById(R.id.auto_action);
        recentCount = header.findViewById(R.id.recent_count);
        headerBadge = header.findViewById(R.id.header_privacy);
        homeGreeting = header.findViewById(R.id.home_greeting);
        quoteText = header.findViewById(R.id.quote_text);
        quoteMeta = header.findViewById(R.id.quote_meta);
        autoCard = header.findViewById(R.id.auto_card);
        todayDate = header.findViewById(R.id.today_date);
        todayExpense = header.findViewById(R.id.today_expense);
        todayIncome = header.findViewById(R.id.today_income);
        emptyCard = header.findViewById(R.id.empty_card);
        // Both arrows go through `shiftMonth`, which delegates the year rollover to
        // `Dates.shiftMonth`.
        header.findViewById(R.id.month_prev).setOnClickListener(v -> shiftMonth(-1));
        header.findViewById(R.id.month_next).setOnClickListener(v -> shiftMonth(1));
        // Only visible when another month is selected (see the end of `refresh`); it jumps back to
        // the current month.
        monthToday.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            monthStart = Dates.monthStart(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
            refresh();
        });
        monthLabel.setOnClickListener(v -> pickMonth());

        // 汇总卡片点击进入统计分析页
        header.findViewById(R.id.summary_card).setOnClickListener(v -> open(StatsActivity.class));

        // A tap goes to sign-in when logged out and to settings otherwise; a long press shows the
        // privacy note.
        headerBadge.setOnClickListener(v -> {
            if (!settings.isLoggedIn()) {
                open(AuthActivity.class);
            } else {
                open(SettingsActivity.class);
            }
        });
        headerBadge.setOnLongClickListener(v -> {
            showPrivacy();
            return true;
        });

        // 搜索入口
        header.findViewById(R.id.search_entry).setOnClickListener(v -> open(SearchActivity.class));

        // 预算入口
        budgetLink.setOnClickListener(v ->
                BudgetDialog.show(this, settings, this::refresh));
        autoCard.setOnClickListener(v -> handleAutoClick());
        // 快捷入口：记支出、记收入、待确认、账单
        header.findViewById(R.id.quick_expense).setOnClickListener(v -> openAdd());
        // The income shortcut passes `shortcut_type=income`, the same extra `handleShortcut`
        // forwards; the expense shortcut opens `AddActivity` with no extra.
        header.findViewById(R.id.quick_income).setOnClickListener(v -> {
            Intent intent = new Intent(this, AddActivity.class);
            intent.putExtra("shortcut_type", "income");
            startActivity(intent);
        });
        header.findViewById(R.id.quick_pending).setOnClickListener(v -> open(PendingActivity.class));
        // The bills shortcut and the summary card both lead to `StatsActivity`.
        header.findViewById(R.id.quick_bills).setOnClickListener(v -> open(StatsActivity.class));
        header.findViewById(R.id.empty_add).setOnClickListener(v -> openAdd());

        // 骨架屏：进入时显示，0.42 秒后隐藏。
        View skel = findViewById(R.id.skeleton_overlay);
        // The overlay is optional in the layout. It is hidden on a fixed 420 ms timer, not when
        // data arrives, since `refresh` reads the database synchronously in `onResume`.
        if (skel != null) {
            skel.setVisibility(View.VISIBLE);
            skel.postDelayed(() -> skel.setVisibility(View.GONE), 420L);
        }

        // Marks the records tab as current in the bottom navigation inherited from `BaseActivity`.
        bindBottomNav("records");

        // 根据快捷方式带来的参数跳转
        handleShortcut(getIntent());
    }

    /** 处理快捷方式带来的入口跳转 */
    private void handleShortcut(Intent intent) {
        // Called from both `onCreate` and `onNewIntent`; a null intent or a missing extra means a
        // normal launch.
        if (intent == null) return;
        String type = intent.getStringExtra("shortcut_type");
        if (type == null) return;
        // The extra is removed before acting, so a later pass over the same `Intent` object does
        // not repeat the jump.
        intent.removeExtra("shortcut_type");
        // Only `pending`, `expense` and `income` are acted on; any other value is dropped
        // silently.
        if ("pending".equals(type)) {
            open(PendingActivity.class);
        } else if ("expense".equals(type) || "income".equals(type)) {
            Intent it = new Intent(this, AddActivity.class);
            it.putExtra("shortcut_type", type);
            startActivity(it);
        }
    }

    /** 上下翻月并刷新。 */
    private void shiftMonth(int delta) {
        // One step in either direction, then a full repaint.
        monthStart = Dates.shiftMonth(monthStart, delta);
        refresh();
    }

    /** 点击月份标题直接选年月。 */
    private void pickMonth() {
        int[] ym = Dates.monthOf(monthStart);
        // `DatePickerDialog` months are 0-based and `Dates` months 1-based, hence the -1 going in
        // and +1 coming out; the day is fixed at 1 and ignored on pick.
        new DatePickerDialog(this, (view, year, month, day) -> {
            monthStart = Dates.monthStart(year, month + 1);
            refresh();
        }, ym[0], ym[1] - 1, 1).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before the keep-alive check.
        AutoGuardian.schedule(this);
        // 自动记账开启且有通知使用权时拉起保活服务。
        if (settings.autoEnabled()
                && NotificationAccess.isEnabled(this)) {
            // The service starts only when the user switch and the system notification access are
            // both on.
            AutoKeepAliveService.start(this);
        }
        // Captured before `maybeWelcome`, which marks onboarding done, so this resume still counts
        // as the first launch.
        boolean firstLaunch = !settings.onboarded();
        refresh();
        if (firstLaunch) {
            // A fresh install records the current version, so the next resume sees `current ==
            // seen` and skips the update dialog.
            settings.setLastSeenVersion(VersionInfo.versionName(this));
        } else {
            maybeShowUpdatedDialog(); // 仅对老用户
        }
        if (!welcomeChecked) {
            welcomeChecked = true;
            maybeWelcome();
        }
        if (settings.isLoggedIn()) {
            // The callback repaints whatever the outcome (`ok` is ignored), picking up pulled rows
            // and the badge state; `isFinishing` skips it if the screen is closing.
            SyncManager.get().syncAsync(this, (ok, message) -> {
                if (!isFinishing()) refresh();
            });
        }
        // The quote is painted from cache inside `refresh` first; this callback replaces it when
        // fresh content arrives.
        ContentManager.refreshAsync(this, (text, author, publishedAt) -> {
            if (!isFinishing()) updateQuote(text, author, publishedAt);
        });
    }

    @Override
    protected void onTransferPromptDone() {
        // Repaints after the transfer flow in `BaseActivity` completes, so new rows and counts
        // appear.
        refresh();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // `setIntent` keeps `getIntent()` in step with the newest launch.
        setIntent(intent);
        handleShortcut(intent);
        // 重新进入时回到本月。
        Calendar c = Calendar.getInstance();
        // Returning via a new intent always resets to the current month, whatever month was being
        // browsed.
        monthStart = Dates.monthStart(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        // `refresh` writes to header views bound in `onCreate`; the null check skips it if they
        // are not bound yet.
        if (monthLabel != null) refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("month_start", monthStart);
    }

    private void refresh() {
        // Covers a zero or corrupt restored value by falling back to the current month.
        if (monthStart <= 0) {
            Calendar now = Calendar.getInstance();
            monthStart = Dates.monthStart(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        }
        int[] ym = Dates.monthOf(monthStart);
        // The month is the half-open range [`monthStart`, `next`), used for both the summary and
        // the list.
        long next = Dates.monthEnd(ym[0], ym[1]);

        // 读取本月概要与流水。
        Summary s = db.summary(monthStart, next);
        List<Transaction> items = db.transactions(monthStart, next);

        // 今日卡：今天 00:00 ~ 明天 00:00 的汇总。
        long todayStart = Dates.startOfDay(System.currentTimeMillis());
        // Today is measured as 24 hours from local midnight, independent of the month being
        // browsed.
        long todayEnd = todayStart + DateUtils.DAY_IN_MILLIS;
        Summary today = db.summary(todayStart, todayEnd);
        todayDate.setText("今天 · " + Dates.monthDayShort(System.currentTimeMillis()));
        todayExpense.setText(Money.yuan(today.expense));
        todayIncome.setText("收入 " + Money.yuan(today.income));

        monthLabel.setText(Dates.monthLabel(ym[0], ym[1]));
        summaryExpense.setText(Money.yuan(s.expense));
        summaryIncome.setText(Money.yuan(s.income));
        summaryBalance.setText(Money.yuan(s.balance()));
        recentCount.setText("共 " + s.count + " 笔");

        // Rows are replaced wholesale; the header stays fixed as the first list position.
        adapter.setItems(items);

        // 空状态引导：本月一笔都没有时展示引导卡片。
        boolean showEmpty = items.isEmpty();
        // The empty card sits in the header, so it appears above an empty list and never replaces
        // it.
        emptyCard.setVisibility(showEmpty ? View.VISIBLE : View.GONE);

        // 列表入场动画只播放一次，切月不重复播。
        if (!showEmpty && !listAnimated && listView != null) {
            android.view.animation.Animation anim = android.view.animation.AnimationUtils.loadAnimation(
                    this, R.anim.list_item_in);
            // A 0.05 delay makes each row start 5% of the animation's duration after the previous
            // one.
            listView.setLayoutAnimation(new android.view.animation.LayoutAnimationController(anim, 0.05f));
            listView.scheduleLayoutAnimation();
            listAnimated = true;
        }
        // Home-screen widgets are redrawn on every repaint, so they track edits made here.
        LedgerWidgetProvider.updateAll(this);

        // The budget and auto cards use the selected month's summary, not today's.
        refreshBudget(s);
        refreshAuto(s);
        refreshAccountBadge();
        refreshQuoteCard();

        // "回到本月" 仅在选中的不是当前月时显示
        Calendar now = Calendar.getInstance();
        // Compares the shown year and month with now to decide whether "back to this month" is
        // offered.
        boolean isThisMonth = (now.get(Calendar.YEAR) == ym[0])
                && (now.get(Calendar.MONTH) + 1 == ym[1]);
        monthToday.setVisibility(isThisMonth ? View.GONE : View.VISIBLE);
    }

    private void openAdd() {
        open(AddActivity.class);
    }

    /** 预算进度与超支提醒 */
    private void refreshBudget(Summary s) {
        // A budget of zero or less counts as unset: the card hides and the link invites setting
        // one.
        long budget = settings.budget();
        if (budget <= 0) {
            budgetArea.setVisibility(View.GONE);
            budgetLink.setText("设置预算");
            // 未设预算时，环形图显示"未设"。
            if (budgetRing != null) budgetRing.setProgress(0, "未设");
            return;
        }
        budgetArea.setVisibility(View.VISIBLE);
        budgetLink.setText("预算管理");
        // Capped at 100 for the bar and ring. For example, expense 1500 against budget 1000 gives
        // 150, shown as 100, while expense 250 against 1000 gives 25.
        int pct = (int) Math.min(100L, s.expense * 100L / budget);
        budgetProgress.setProgress(pct);
        if (budgetRing != null) {
            budgetRing.setProgress(pct, pct + "%");
        }
        // 超支时切换为危险色，其他情况为白色
        budgetProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(
                s.expense > budget ? getColor(R.color.danger) : Color.WHITE));
        // The bar tint switches to the danger colour only when spending is strictly above budget;
        // at exactly the budget the text reads zero remaining.
        if (s.expense > budget) {
            budgetText.setText("预算 ¥" + Money.format(budget) + " · 已超 ¥"
                    + Money.format(s.expense - budget));
        } else {
            budgetText.setText("预算 ¥" + Money.format(budget) + " · 还剩 ¥"
                    + Money.format(budget - s.expense));
        }
    }

    /** 更新"自动记账"卡片的状态文案 */
    private void refreshAuto(Summary s) {
        boolean accessOn = NotificationAccess.isEnabled(this);
        int pending = db.pendingCount();
        int[] ym = Dates.monthOf(monthStart);
        // The range end is built as the start of the following month, passing month+1 to
        // `Dates.monthStart`.
        long mEnd = Dates.monthStart(ym[0], ym[1] + 1);
        int autoThisMonth = db.autoCount(monthStart, mEnd);
        boolean enabledByUser = settings.autoEnabled();

        // Branches are checked in priority order: missing system access, then the user's pause,
        // then pending captures, then the normal count.
        if (!accessOn) {
            autoTitle.setText("开启自动记账");
            autoSub.setText("读取支付通知，微信、支付宝自动入账");
            autoAction.setText("去开启");
            autoAction.setBackgroundResource(R.drawable.bg_pill);
            autoAction.setTextColor(getColor(R.color.accent));
        } else if (!enabledByUser) {
            autoTitle.setText("自动记账已暂停");
            autoSub.setText("点此恢复，支付后继续自动记录");
            autoAction.setText("已暂停");
            autoAction.setBackgroundResource(R.drawable.bg_pill_warn);
            autoAction.setTextColor(getColor(R.color.danger));
        } else if (pending > 0) {
            autoTitle.setText("自动记账已开启");
            autoSub.setText("有 " + pending + " 笔识别结果待确认");
            autoAction.setText("去确认");
            autoAction.setBackgroundResource(R.drawable.bg_pill_warn);
            autoAction.setTextColor(getColor(R.color.danger));
        } else {
            autoTitle.setText("自动记账已开启");
            autoSub.setText("本月已自动记 " + autoThisMonth + " 笔 · 数据只存本机");
            autoAction.setText("管理");
            autoAction.setBackgroundResource(R.drawable.bg_pill);
            autoAction.setTextColor(getColor(R.color.accent));
        }
    }

    /** 渲染首页语录，没有缓存时展示内置兜底语。 */
    private void refreshQuoteCard() {
        // The quote views may be absent from the header, in which case the card is skipped.
        if (quoteText == null) return;
        String text = settings.quoteText();
        // A stored quote text wins; otherwise `ContentManager` supplies cached or fallback text.
        // Author and date always come from `ContentManager`.
        if (text == null || text.isEmpty()) text = ContentManager.cachedOrFallbackText(this);
        String author = ContentManager.cachedOrFallbackAuthor(this);
        String date = ContentManager.cachedOrFallbackDate(this);
        updateQuote(text, author, date);
    }

    private void updateQuote(String text, String author, String date) {
        // Empty or null text returns early, so an empty fetch result leaves the current quote on
        // screen.
        if (quoteText == null || text == null || text.isEmpty()) return;
        quoteText.setText(text);
        String meta;
        // Hyphens in the date become dots, so "Y-M-D" displays as "Y.M.D"; a null date drops the "
        // · date" suffix.
        String safeDate = date == null ? "" : date.replace("-", ".");
        // An empty author or the app's own name both fall through to the app name, so the meta
        // line is never blank before the date.
        if (author != null && !author.isEmpty() && !"轻账".equals(author)) {
            meta = author + (safeDate.isEmpty() ? "" : " · " + safeDate);
        } else {
            meta = "轻账" + (safeDate.isEmpty() ? "" : " · " + safeDate);
        }
        quoteMeta.setText(meta);
    }

    /** 头部右侧角标：未登录显示入口，登录后显示同步状态。 */
    private void refreshAccountBadge() {
        if (homeGreeting != null) {
            String nickname = settings.nickname();
            // The greeting uses the nickname only when logged in and the nickname is non-empty.
            if (settings.isLoggedIn() && nickname != null && !nickname.isEmpty()) {
                homeGreeting.setText("嗨，" + nickname);
            } else {
                homeGreeting.setText("轻账");
            }
        }
        // The badge may be absent; the greeting above is still updated.
        if (headerBadge == null) return;
        if (!settings.isLoggedIn()) {
            headerBadge.setText("登录 / 同步");
            headerBadge.setBackgroundResource(R.drawable.bg_pill);
            headerBadge.setTextColor(getColor(R.color.accent));
            return;
        }
        int pending = db.pendingSyncCount();
        // A running sync outranks the pending count, so the badge can read "syncing" while rows
        // are still queued.
        if (SyncManager.get().isRunning()) {
            headerBadge.setText("● 同步中");
            headerBadge.setBackgroundResource(R.drawable.bg_pill);
            headerBadge.setTextColor(getColor(R.color.accent));
        } else if (pending > 0) {
            headerBadge.setText("● 待同步");
            headerBadge.setBackgroundResource(R.drawable.bg_pill_warn);
            headerBadge.setTextColor(getColor(R.color.danger));
        } else {
            headerBadge.setText("● 已同步");
            headerBadge.setBackgroundResource(R.drawable.bg_pill);
            headerBadge.setTextColor(getColor(R.color.accent));
        }
    }

    /** 自动记账卡片点击：未授权/有待确认 → 对应页面；其他 → 自动记账工作台 */
    private void handleAutoClick() {
        // Without notification access the card opens the system settings page whatever other state
        // holds.
        if (!NotificationAccess.isEnabled(this)) {
            Toast.makeText(this, "打开通知使用权后，返回轻账即可", Toast.LENGTH_LONG).show();
            NotificationAccess.openSettings(this);
            return;
        }
        // A paused user with access and no pending items also lands in `AutoActivity`.
        if (db.pendingCount() > 0) open(PendingActivity.class);
        else open(AutoActivity.class); // 正常状态：进入自动记账工作台
    }

    /** 升级后第一次打开首页弹一份简版更新说明；调用方保证只对老用户触发。 */
    private void maybeShowUpdatedDialog() {
        String current = VersionInfo.versionName(this);
        String seen = settings.lastSeenVersion();
        // An empty version name disables the dialog entirely.
        if (current.isEmpty() || current.equals(seen)) return;
        // The seen version is stored before the `isFinishing` check, so each version's notes are
        // offered at most once, even if the dialog is skipped.
        settings.setLastSeenVersion(current);
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("已更新到 v" + current)
                .setMessage(VersionInfo.notes())
                .setPositiveButton("开始记账", null)
                .show();
    }

    /**
     * 尚未完成引导时，弹一次欢迎对话框。
     */
    private void maybeWelcome() {
        // Onboarding is marked done before the dialog opens, so closing the app or recreating the
        // screen mid-dialog does not bring it back.
        if (settings.onboarded()) return;
        // 先标记完成，再弹窗。
        settings.setOnboarded();

        android.view.View v = LayoutInflater.from(this).inflate(R.layout.dialog_welcome, null);
        android.app.AlertDialog dlg = new android.app.AlertDialog.Builder(this)
                .setView(v)
                .create();
        // Only the two buttons close it; a tap outside is ignored.
        dlg.setCanceledOnTouchOutside(false);
        android.view.Window w = dlg.getWindow();
        // A transparent window background lets the layout's own background and rounded shape show.
        if (w != null) w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));

        v.findViewById(R.id.welcome_later).setOnClickListener(x -> dlg.dismiss());
        v.findViewById(R.id.welcome_enable).setOnClickListener(x -> {
            dlg.dismiss();
            NotificationAccess.openSettings(this);
            Toast.makeText(this, "在列表中找到“轻账”并打开开关", Toast.LENGTH_LONG).show();
        });
        dlg.show();
        if (w != null) {
            // The dialog is 88% of the screen width, e.g. 1080 px gives 950 px. The layout is set
            // after `show()` because window sizing is applied once the dialog is shown.
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
            w.setLayout(width, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showPrivacy() {
        // Shown on a long press of the header badge.
        new AlertDialog.Builder(this)
                .setMessage("支付通知只在本机解析。\n\n"
                        + "未登录时，账目只保存在手机；登录后，只会同步到你填写的那台电脑服务器，不连接其他服务器。\n\n"
                        + "关闭系统通知权限不会影响已经记下的账目。")
                .setPositiveButton("知道了", null)
                .show();
    }
}
