/*
 * Draws a bar chart from an array of amounts in cents and matching labels. setData swaps in the
 * arrays, treating null as empty, and invalidates the view. onDraw divides the width into n equal
 * slots, scales each bar against the largest value, and draws the last bar, its amount and its
 * label in the accent colour. When no value is positive, only the grid and a hint are drawn.
 */
package com.valronix.ledger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * 自绘趋势图：圆角柱 + 网格 + 金额标注。
 * 调用 setData(金额数组, 标签数组) 触发重绘；金额为 0 的柱也会占位以保持对齐。
 */
public class TrendChartView extends View {
    /**
     * Amounts in cents, as shortAmount divides by 100; the array is kept as passed.
     */
    private long[] values = new long[0];
    /**
     * May differ in length from values: bars without a label go unlabelled, and extra labels are
     * ignored.
     */
    private String[] labels = new String[0];
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrendChartView(Context c) { this(c, null); }
    public TrendChartView(Context c, AttributeSet a) {
        super(c, a);
        gridPaint.setColor(0xFFF8EADF);
        gridPaint.setStrokeWidth(dp(1));

        barPaint.setColor(0xFFFFD9CC);

        textPaint.setColor(0xFFB29B8D);
        textPaint.setTextSize(sp(9));
        textPaint.setTextAlign(Paint.Align.CENTER);

        valuePaint.setColor(0xFF7C675C);
        valuePaint.setTextSize(sp(9));
        valuePaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public void setData(long[] values, String[] labels) {
        this.values = values == null ? new long[0] : values;
        this.labels = labels == null ? new String[0] : labels;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (values.length == 0) return;
        // Resets the paint, because the empty-data path enlarges it and the label loop changes its
        // typeface and colour.
        textPaint.setTextSize(sp(9));
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        float pad = dp(8);
        float chartRight = getWidth() - dp(8);
        float chartTop = dp(28);
        float chartBottom = getHeight() - dp(30);
        // A view too small for the fixed margins draws nothing.
        if (chartRight <= pad || chartBottom <= chartTop) return;

        long max = 0;
        // max starts at 0, so only positive values set the scale.
        for (long v : values) max = Math.max(max, v);

        // 三条水平网格
        for (int i = 0; i <= 2; i++) {
            // i = 0, 1, 2 gives the top, middle and bottom (baseline) lines.
            float y = chartTop + (chartBottom - chartTop) * i / 2f;
            canvas.drawLine(pad, y, chartRight, y, gridPaint);
        }
        if (max <= 0) {
            textPaint.setTextSize(sp(10));
            canvas.drawText("还没有足够的数据", getWidth() / 2f, (chartTop + chartBottom) / 2f + dp(4), textPaint);
            return;
        }

        int n = values.length;
        // E.g. a 300px chart width with n = 6 gives 50px slots, and each bar is 23px unless 24dp
        // is smaller.
        float slot = (chartRight - pad) / n;
        float barW = Math.min(dp(24), slot * 0.46f);
        float radius = Math.min(dp(7), barW / 2f);
        RectF r = new RectF();
        for (int i = 0; i < n; i++) {
            float cx = pad + slot * (i + 0.5f);
            // Height is proportional to max; with a 200px chart and max 2000, a value of 500 gives
            // a 50px bar.
            float h = max <= 0 ? 0 : (chartBottom - chartTop) * values[i] / max;
            float top = chartBottom - h;
            r.set(cx - barW / 2f, top, cx + barW / 2f, chartBottom);
            barPaint.setColor(i == n - 1 ? 0xFFFF6B57 : 0xFFFFD9CC);
            canvas.drawRoundRect(r, radius, radius, barPaint);

            // 金额标注：仅在有金额时显示，避免噪音
            if (values[i] > 0) {
                valuePaint.setColor(i == n - 1 ? 0xFFFF6B57 : 0xFFB29B8D);
                String amt = shortAmount(values[i]);
                // The amount sits 6dp above the bar top but no higher than chartTop + 10dp, so the
                // tallest bar's text stays inside the view.
                canvas.drawText(amt, cx, Math.max(chartTop + dp(10), top - dp(6)), valuePaint);
            }

            if (i < labels.length) {
                textPaint.setColor(i == n - 1 ? 0xFFFF6B57 : 0xFFB29B8D);
                textPaint.setTypeface(Typeface.create("sans-serif", i == n - 1 ? Typeface.BOLD : Typeface.NORMAL));
                // Labels share a fixed baseline 9dp above the view's bottom, inside the 30dp band
                // below the chart.
                canvas.drawText(labels[i], cx, getHeight() - dp(9), textPaint);
            }
        }
    }

    /** 短金额格式：< 1 万时显示整数元，>= 1 万时显示 x.x 万。 */
    private String shortAmount(long cents) {
        // E.g. 12800 cents shows as "128" and 1234567 cents as "1.2万".
        double yuan = cents / 100.0;
        if (yuan >= 10000) return String.format(Locale.CHINA, "%.1f万", yuan / 10000.0);
        return String.format(Locale.CHINA, "%.0f", yuan);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
}
