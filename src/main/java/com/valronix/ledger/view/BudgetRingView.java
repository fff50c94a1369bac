/*
 * Draws a budget progress ring: a faint full circle as the track, an opaque arc from 12 o'clock
 * for the percentage, and two centred lines of text. setProgress stores the values and invalidates
 * the view. onDraw works out the geometry from the current size on every pass, so a size change
 * needs no separate handling.
 */
package com.valronix.ledger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/** 预算进度环。 */
public class BudgetRingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * setProgress keeps this within 0..100, and it is drawn as progress * 3.6 degrees, so 75 gives
     * a 270-degree arc.
     */
    private int progress;      // 0-100 显示百分比
    /**
     * The large centre text; it keeps its initial value until setProgress is first called, and a
     * null argument becomes an empty string.
     */
    private String centerText = "未设";

    public BudgetRingView(Context c) { this(c, null); }

    public BudgetRingView(Context c, AttributeSet a) {
        super(c, a);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(dp(4.5f));
        track.setColor(0x40FFFDF9);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(dp(4.5f));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFFFFDF9);
        text.setColor(0xFFFFFDF9);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setTextSize(sp(13));
        small.setColor(0xB8FFFDF9);
        small.setTextAlign(Paint.Align.CENTER);
        small.setTextSize(sp(8));
    }

    /** percent 0-100 用于圆环弧度；centerText 是环内大字 */
    public void setProgress(int percent, String centerText) {
        this.progress = Math.max(0, Math.min(100, percent));
        this.centerText = centerText == null ? "" : centerText;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float min = Math.min(getWidth(), getHeight());
        float stroke = dp(4.5f);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is inset by a full stroke width from half the shorter side, so the centred
        // stroke stays inside the view; e.g. a 100px view at density 2 has stroke 9px and r = 41.
        float r = min / 2f - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, track);
        // At zero progress no arc is drawn, leaving only the track.
        if (progress > 0) {
            canvas.drawArc(oval, -90f, progress * 3.6f, false, arcPaint);
        }
        // Baselines sit 4dp and 15dp below centre, so the large value and the small label stack
        // around the middle.
        canvas.drawText(centerText, cx, cy + dp(4), text);
        canvas.drawText("预算", cx, cy + dp(15), small);
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
    private float sp(float v) { return v * getResources().getDisplayMetrics().scaledDensity; }
}
