/*
 * Fills home-screen widgets with this month's expense and income, today's expense and a pending
 * count, all read from LedgerDb on each update. The system callbacks and the static updateAll all
 * end in updateOne. updateOne builds RemoteViews for the given layout, sets the text and up to
 * three click targets, and pushes the result. Static code cannot call layoutId, so updateAll lists
 * each subclass with its layout explicitly.
 */
package com.valronix.ledger.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.valronix.ledger.R;
import com.valronix.ledger.data.LedgerDb;
import com.valronix.ledger.data.Summary;
import com.valronix.ledger.ui.AddActivity;
import com.valronix.ledger.ui.MainActivity;
import com.valronix.ledger.ui.PendingActivity;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;

import java.util.Calendar;

/** 桌面快记本小组件基类（2x2 / 4x2 共用渲染，差别只在布局）。
 * 生命周期：系统在添加/刷新/调整大小时回调 onUpdate / onAppWidgetOptionsChanged。
 * 数据有变化时由 updateAll(ctx) 主动刷新。 */
public abstract class LedgerWidgetProvider extends AppWidgetProvider {

    /** 提供布局资源 id（子类实现） */
    protected abstract int layoutId();

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Each id gets a full rebuild, including its own database queries.
        for (int id : ids) updateOne(context, mgr, id, layoutId());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int appWidgetId, Bundle newOptions) {
        // A resize re-renders with the same layout.
        updateOne(context, mgr, appWidgetId, layoutId());
    }

    /** 一次性刷新所有本提供者的实例 */
    public static void updateAll(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // These layout ids repeat what the subclasses return and must stay in step with them; a
        // new widget size also needs a line here.
        updateClass(context, mgr, LedgerWidget2x2Provider.class, R.layout.widget_ledger_2x2);
        updateClass(context, mgr, LedgerWidget4x2Provider.class, R.layout.widget_ledger_4x2);
    }

    private static void updateClass(Context context, AppWidgetManager mgr, Class<? extends LedgerWidgetProvider> cls, int layoutId) {
        ComponentName name = new ComponentName(context, cls);
        // With no placed instances the array is empty and nothing is updated.
        int[] ids = mgr.getAppWidgetIds(name);
        for (int id : ids) updateOne(context, mgr, id, layoutId);
    }

    private static void updateOne(Context context, AppWidgetManager mgr, int widgetId, int layoutId) {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1.
        long mStart = Dates.monthStart(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
        int[] ym = Dates.monthOf(mStart);
        long mEnd = Dates.monthEnd(ym[0], ym[1]);
        long dayStart = Dates.startOfDay(System.currentTimeMillis());
        // Today's window spans 24 hours from the start of the current day.
        long dayEnd = dayStart + DateUtils.DAY_IN_MILLIS;

        LedgerDb db = LedgerDb.get(context);
        Summary monthSum = db.summary(mStart, mEnd);
        Summary daySum = db.summary(dayStart, dayEnd);
        int pending = db.pendingCount();

        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(R.id.widget_month_expense, Money.yuan(monthSum.expense));
        views.setTextViewText(R.id.widget_month_income, Money.yuan(monthSum.income));
        views.setTextViewText(R.id.widget_today_expense, Money.yuan(daySum.expense));
        // The pending row is hidden entirely when nothing is pending.
        if (pending > 0) {
            views.setViewVisibility(R.id.widget_pending, View.VISIBLE);
            views.setTextViewText(R.id.widget_pending, "待确认 " + pending);
        } else {
            views.setViewVisibility(R.id.widget_pending, View.GONE);
        }

        // 整体点击 → 打开 App
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes are widgetId, widgetId + 1000 and widgetId + 2000 for the three targets,
        // so each widget gets its own intents.
        PendingIntent piOpen = PendingIntent.getActivity(context, widgetId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_root, piOpen);

        // "+" 按钮 → 打开记一笔（默认支出）
        Intent add = new Intent(context, AddActivity.class);
        add.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tells AddActivity to start with the expense type.
        add.putExtra("shortcut_type", "expense");
        PendingIntent piAdd = PendingIntent.getActivity(context, widgetId + 1000, add,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_add, piAdd);

        // The pending click is wired only when the row is visible.
        if (pending > 0) {
            Intent openPending = new Intent(context, PendingActivity.class);
            openPending.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent piPending = PendingIntent.getActivity(context, widgetId + 2000, openPending,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_pending, piPending);
        }
        // Replaces the widget's entire view with this RemoteViews.
        mgr.updateAppWidget(widgetId, views);
    }
}
