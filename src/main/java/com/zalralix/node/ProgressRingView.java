/*
 * Draws a fixed-size ring in one of three modes, set through showIdle, showProgress and showSweep.
 * Each setter returns early when nothing would visibly change; otherwise it updates the mode and
 * calls invalidate. The spin uses no animator: onDraw takes the arc's angle from the uptime clock
 * and schedules another draw about every 16 ms while sweeping is set and the view is shown.
 * Attaching and detaching switch sweeping on and off to restart or stop that loop.
 */
package com.zalralix.node;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Activity indicator: a 22dp arc ring. Grey track; a white arc that spins
 * (indeterminate), fills clockwise (determinate), or is absent when idle.
 * Pure {@link android.view.View} drawing &mdash; no image resources.
 */
public class ProgressRingView extends View {

    public static final int IDLE = 0;
    public static final int DETERMINATE = 1;
    public static final int INDETERMINATE = 2;

    /**
     * One full turn takes 1100 ms, with a 100-degree arc.
     */
    private static final long SWEEP_MS = 1100L;
    private static final float SWEEP_ARC = 100f;

    /**
     * An alpha of 70 of 255 gives a faint white track.
     */
    private static final int TRACK_COLOR = Color.argb(70, 255, 255, 255);
    private static final int ARC_COLOR = Color.WHITE;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int mode = IDLE;
    private float fraction = 0f;
    /**
     * This flag is kept apart from mode so detaching can stop the redraw loop while the view stays
     * in INDETERMINATE mode.
     */
    private boolean sweeping = false;

    public ProgressRingView(Context context) {
        super(context);
        float stroke = UiKit.dp(context, 2.5f);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(TRACK_COLOR);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(ARC_COLOR);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription("Activity");
    }

    /** Idle state: the grey track only, no arc. */
    public void showIdle() {
        if (mode == IDLE) return;
        mode = IDLE;
        sweeping = false;
        invalidate();
    }

    /** Determinate state: a white arc filling clockwise from 12 o'clock. */
    public void showProgress(float fraction) {
        // Clamps to 0..1, so 1.3 draws a full ring. A NaN input stays NaN through min and max.
        float f = Math.max(0f, Math.min(1f, fraction));
        // In determinate mode, a change of 0.001 or less skips the redraw. The negated test also
        // drops a NaN fraction.
        if (mode == DETERMINATE && !(Math.abs(f - this.fraction) > 0.001f)) return;
        mode = DETERMINATE;
        this.fraction = f;
        sweeping = false;
        invalidate();
    }

    /** Indeterminate state: a white arc spinning around the track. */
    public void showSweep() {
        if (mode == INDETERMINATE) return;
        mode = INDETERMINATE;
        sweeping = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs and always asks for a 22dp square.
        int size = UiKit.dp(getContext(), 22);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so insetting by the stroke width keeps the ring and
        // its round caps inside the view.
        float inset = arcPaint.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0f, 360f, false, trackPaint);
        if (mode == DETERMINATE) {
            if (fraction > 0f) {
                // -90 degrees is 12 o'clock; a fraction of 0.25 sweeps 90 degrees to 3 o'clock.
                canvas.drawArc(oval, -90f, 360f * fraction, false, arcPaint);
            }
        } else if (mode == INDETERMINATE) {
            long phase = SystemClock.uptimeMillis() % SWEEP_MS;
            // For example, at phase 275 the arc has turned 275/1100 of a circle, 90 degrees, so it
            // starts at 0, which is 3 o'clock.
            float start = -90f + (phase / (float) SWEEP_MS) * 360f;
            canvas.drawArc(oval, start, SWEEP_ARC, false, arcPaint);
            // The loop stops once sweeping is cleared or the view is not shown, and starts again
            // only through a later invalidate.
            if (sweeping && isShown()) {
                postInvalidateDelayed(16);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A spinning ring restarts its redraw loop when it is attached again.
        if (mode == INDETERMINATE) {
            sweeping = true;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so no further frame reschedules the loop.
        sweeping = false;
        super.onDetachedFromWindow();
    }
}
