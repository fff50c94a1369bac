/*
 * The statistics screen: a day, month or year period with prev/next, its income, expense,
 * balance, entry count and daily average expense, a trend of expense per sub-period
 * (TrendChartView), the expense by category as a donut with a legend (DonutChartView) and a
 * ranking list of those categories.
 */
package com.valronix.ledger.ui;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronix.ledger.R;
import com.valronix.ledger.data.CategoryTotal;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Summary;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;
import com.valronix.ledger.view.DonutChartView;
import com.valronix.ledger.view.TrendChartView;

import java.util.Calendar;
import java.util.List;

/** 统计页：按日 / 月 / 年查看收支、趋势与分类构成。 */
public class StatsActivity extends BaseActivity {
    /**
     * Mode codes for the day, month and year views. DAY_MS is a fixed 24 hours, so code that steps
     * by days adds half a day and snaps with startOfDay to stay on local midnight.
     */
    private static final int DAY = 0, MONTH = 1, YEAR = 2;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private LedgerDb db;
    /**
     * MONTH matches the current-month periodStart that onCreate sets.
     */
    private int mode = MONTH;
    /** Start of the period on screen. */
    private long periodStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        db = LedgerDb.get(this);
        int[] ym = Dates.monthOf(System.currentTimeMillis());
        periodStart = Dates.monthStart(ym[0], ym[1]);
        findViewById(R.id.stats_tab_day).setOnClickListener(v -> setMode(DAY));
        findViewById(R.id.stats_tab_month).setOnClickListener(v -> setMode(MONTH));
        findViewById(R.id.stats_tab_year).setOnClickListener(v -> setMode(YEAR));
        findViewById(R.id.stats_month_prev).setOnClickListener(v -> { tap(v); shift(-1); });
        findViewById(R.id.stats_month_next).setOnClickListener(v -> { tap(v); shift(1); });
        bindBottomNav("stats");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputing on every resume shows entries that changed while another screen was open.
        refresh();
    }

    private void setMode(int m) {
        mode = m;
        long now = System.currentTimeMillis();
        int[] ym = Dates.monthOf(now);
        // Each tab jumps back to the period holding now; a year starts at January of the current
        // year.
        periodStart = m == DAY ? Dates.startOfDay(now)
                : m == MONTH ? Dates.monthStart(ym[0], ym[1]) : Dates.monthStart(ym[0], 1);
        refresh();
    }

    private void shift(int delta) {
        // The half-day offset keeps the result inside the target day even when a day is 23 or 25
        // hours long. For example, after a 25-hour day, start + 24 h would still fall on the same
        // day at 23:00, but + 36 h lands on the next day before snapping.
        if (mode == DAY) periodStart = Dates.startOfDay(periodStart + delta * DAY_MS + DAY_MS / 2);
        else periodStart = Dates.shiftMonth(periodStart, mode == MONTH ? delta : 12 * delta);
        refresh();
    }

    private long periodEnd() {
        // The end is exclusive: the next local midnight in DAY mode, the next month's start in
        // MONTH mode, and twelve months on in YEAR mode.
        if (mode == DAY) return Dates.startOfDay(periodStart + DAY_MS + DAY_MS / 2);
        return Dates.shiftMonth(periodStart, mode == MONTH ? 1 : 12);
    }

    private void refresh() {
        long from = periodStart, to = periodEnd();
        int[] ym = Dates.monthOf(from);
        paintTab(R.id.stats_tab_day, mode == DAY);
        paintTab(R.id.stats_tab_month, mode == MONTH);
        paintTab(R.id.stats_tab_year, mode == YEAR);
        text(R.id.stats_month_label, mode == DAY ? Dates.dayHeader(from)
                : mode == MONTH ? Dates.monthLabel(ym[0], ym[1]) : ym[0] + "年");

        Summary s = db.summary(from, to);
        text(R.id.stats_income, Money.yuan(s.income));
        text(R.id.stats_expense, Money.yuan(s.expense));
        text(R.id.stats_expense_label, mode == DAY ? "当日支出" : mode == MONTH ? "本月支出" : "全年支出");
        text(R.id.stats_balance, Money.yuan(s.balance()));
        text(R.id.stats_count, s.count + " 笔");
        // The average runs over the elapsed days of a current period, and all its days otherwise.
        long now = System.currentTimeMillis();
        // For the period holding now, the count runs through the end of today. For example, a
        // month viewed on the 10th spans from the 1st to midnight of the 11th, which gives 10
        // days.
        long end = now >= from && now < to ? Dates.startOfDay(now) + DAY_MS : to;
        // Rounding absorbs an hour lost or gained to daylight saving, and the minimum of 1
        // prevents division by zero.
        long days = Math.max(1, Math.round((end - from) / (double) DAY_MS));
        // Integer division drops any fraction of a cent.
        text(R.id.stats_daily, Money.yuan(s.expense / days));
        text(R.id.stats_daily_label, "日均支出");

        paintTrend(from, to, ym);

        List<CategoryTotal> totals = db.categoryTotals(from, to, Transaction.TYPE_EXPENSE);
        ((DonutChartView) findViewById(R.id.donut)).setData(totals);
        ViewGroup legend = findViewById(R.id.legend);
        ViewGroup rank = findViewById(R.id.rank_list);
        legend.removeAllViews();
        rank.removeAllViews();
        long sum = 0;
        for (CategoryTotal t : totals) sum += t.amount;
        for (int i = 0; i < totals.size(); i++) {
            CategoryTotal t = totals.get(i);
            // Each share is rounded on its own, so the legend can total 99 or 101. When the
            // expense total is zero, every share shows 0.
            int pct = sum > 0 ? (int) Math.round(t.amount * 100.0 / sum) : 0;
            legend.addView(row(t.category + "  " + pct + "%", R.style.Text_Caption));
            rank.addView(row((i + 1) + ". " + t.category + "  " + t.count + " 笔  "
                    + Money.yuan(t.amount), R.style.Text_Body));
        }
        // Only the ranking shows the empty message; the legend and donut are left empty.
        if (totals.isEmpty()) rank.addView(row("这段时间还没有支出", R.style.Text_Caption));
    }

    /** Day: the 7 days ending on it; month: each of its days; year: each of its months. */
    private void paintTrend(long from, long to, int[] ym) {
        int n = mode == DAY ? 7 : mode == MONTH
                ? (int) Math.round((to - from) / (double) DAY_MS) : 12;
        long[] values = new long[n];
        String[] labels = new String[n];
        for (int i = 0; i < n; i++) {
            long start, end;
            if (mode == YEAR) {
                // ym comes from the year's start, so i + 1 walks January to December of that year.
                start = Dates.monthStart(ym[0], i + 1);
                end = Dates.monthEnd(ym[0], i + 1);
                labels[i] = (i + 1) + "月";
            } else {
                // DAY mode counts back 6..0 days so the last bar is the chosen day; MONTH mode
                // counts forward from day 1.
                long base = mode == DAY ? from - (6 - i) * DAY_MS : from + i * DAY_MS;
                start = Dates.startOfDay(base + DAY_MS / 2);
                end = Dates.startOfDay(start + DAY_MS + DAY_MS / 2);
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(start);
                labels[i] = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            }
            // Each bar runs its own summary query, so a month view issues up to 31 per refresh.
            values[i] = db.summary(start, end).expense;
        }
        ((TrendChartView) findViewById(R.id.trend)).setData(values, labels);
        text(R.id.stats_trend_title, "支出趋势");
        text(R.id.stats_trend_sub, mode == DAY ? "近 7 天" : mode == MONTH ? "按日" : "按月");
    }

    private void paintTab(int id, boolean on) {
        TextView tab = findViewById(id);
        tab.setSelected(on);
        // Resource id 0 clears the background of an unselected tab.
        tab.setBackgroundResource(on ? R.drawable.bg_tab_selected : 0);
        tab.setTextColor(getColor(on ? R.color.accent : R.color.ink_soft));
    }

    private TextView row(String s, int style) {
        TextView tv = new TextView(this);
        tv.setTextAppearance(style);
        tv.setText(s);
        tv.setPadding(0, dp(4), 0, dp(4));
        return tv;
    }

    private void text(int id, String s) {
        TextView tv = findViewById(id);
        // A layout without that id is skipped instead of throwing.
        if (tv != null) tv.setText(s);
    }
}
