/*
 * Renders spending by category as an animated donut. setData keeps only positive amounts, sums
 * their amounts and entry counts, and starts a 620ms decelerating animation that drives progress
 * from 0 to 1. Each frame invalidates, and onDraw scales every slice's sweep by progress, so all
 * slices grow clockwise from 12 o'clock together. With no positive total, only the track and an
 * empty-month hint are drawn; otherwise the centre shows the total and the count.
 */
package com.valronix.ledger.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.valronix.ledger.data.Category;
import com.valronix.ledger.data.CategoryTotal;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.Money;

import java.util.ArrayList;
import java.util.List;

/** 支出构成环图。 */
public class DonutChartView extends View {
    private final List<CategoryTotal> data = new ArrayList<>();
    /**
     * Sum of the kept amounts, used as the denominator for each slice's share of 360 degrees.
     */
    private long total;
    /**
     * Sum of the counts of the kept entries only; entries with non-positive amounts are not
     * counted.
     */
    private int count;
    /**
     * Animation fraction multiplied into every sweep; it is reset to 1 when nothing animates, so a
     * redraw then shows full slices.
     */
    private float progress = 1f;
    private ValueAnimator animator;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint amountPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public DonutChartView(Context c) { this(c, null); }
    public DonutChartView(Context c, AttributeSet a) {
        super(c, a);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0xFFF8EADF);

        labelPaint.setColor(0xFFB29B8D);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(sp(10f));

        amountPaint.setColor(0xFF2A211E);
        amountPaint.setTextAlign(Paint.Align.CENTER);
        amountPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        amountPaint.setTextSize(sp(22f));

        hintPaint.setColor(0xFFB29B8D);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(sp(10f));
    }

    public void setData(List<CategoryTotal> list) {
        data.clear();
        total = 0;
        count = 0;
        if (list != null) {
            for (CategoryTotal t : list) {
                if (t.amount > 0) {
                    data.add(t);
                    total += t.amount;
                    count += t.count;
                }
            }
        }

        // Cancels any running animation, so its listener stops writing the old run's values into
        // progress.
        if (animator != null) animator.cancel();
        if (total <= 0) {
            progress = 1f;
            invalidate();
            return;
        }

        // Every non-empty setData restarts the grow-in from zero, even if the data is unchanged.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(620);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            progress = (Float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f - dp(2f);
        float stroke = dp(18f);
        // Insets the ring path by the stroke plus an 18dp margin; in a view too small for that, r
        // is not positive and nothing is drawn.
        float r = Math.min(getWidth(), getHeight()) / 2f - stroke - dp(18f);
        if (r <= 0f) return;

        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, r, trackPaint);

        if (total <= 0) {
            canvas.drawText("本月还没有支出", cx, cy + dp(4), hintPaint);
            return;
        }

        rect.set(cx - r, cy - r, cx + r, cy + r);
        float start = -90f;
        // A gap is used only between two or more slices, so a single category forms a closed ring.
        float gap = data.size() > 1 ? 2.2f : 0f;
        for (CategoryTotal t : data) {
            // Share of the circle, scaled by the animation; amounts 300 and 100 of a total of 400,
            // at progress 0.5, give 135 and 45 degrees.
            float sweep = t.amount * 360f / total * progress;
            // The drawn arc is shortened by the gap while start advances by the full sweep, which
            // leaves the visible space between slices; the 1.2-degree floor keeps tiny slices
            // visible.
            float drawnSweep = Math.max(1.2f, sweep - gap);
            arcPaint.setColor(Category.colorOf(t.category, Transaction.TYPE_EXPENSE));
            canvas.drawArc(rect, start, drawnSweep, false, arcPaint);
            start += sweep;
        }

        canvas.drawText("本月支出", cx, cy - dp(10), labelPaint);
        String amount = "¥" + Money.format(total);
        // Formatted strings longer than 12 characters drop to a smaller size so they fit inside
        // the ring.
        amountPaint.setTextSize(sp(amount.length() <= 12 ? 22f : 18f));
        canvas.drawText(amount, cx, cy + dp(13), amountPaint);
        canvas.drawText("共 " + count + " 笔", cx, cy + dp(29), hintPaint);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
}
