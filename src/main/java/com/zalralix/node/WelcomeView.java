package com.zalralix.node;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.Random;

/**
 * Full-bleed animated backdrop for the welcome sequence: a faint grid,
 * scan rings expanding outward, one sweeping arc, and a few drifting
 * particles — all keyed to a single 0..1 progress value the activity drives
 * with a ValueAnimator. Paints are cached rather than allocated in onDraw.
 */
public class WelcomeView extends View {
    private static final int PARTICLES = 26;

    private final Paint gridPaint = new Paint();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint particlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint();

    private final RectF oval = new RectF();

    // Particles are authored as fractions so they look right at any size.
    private final float[] px = new float[PARTICLES];
    private final float[] py = new float[PARTICLES];
    private final float[] phase = new float[PARTICLES];

    private float progress = 0f;

    public WelcomeView(Context context) {
        super(context);
        gridPaint.setColor(UiKit.GRID);
        gridPaint.setStrokeWidth(1f);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(UiKit.ACCENT);
        ringPaint.setStrokeWidth(UiKit.dp(context, 2));

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(UiKit.ACCENT);
        arcPaint.setStrokeWidth(UiKit.dp(context, 2.5f));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        particlePaint.setStyle(Paint.Style.FILL);
        particlePaint.setColor(UiKit.ACCENT);

        // Fixed seed: the particle layout is identical on every launch.
        Random rng = new Random(4242);
        for (int i = 0; i < PARTICLES; i++) {
            px[i] = rng.nextFloat();
            py[i] = rng.nextFloat();
            phase[i] = rng.nextFloat() * (float) Math.PI * 2f;
        }
        setContentDescription("Welcome");
    }

    /** Drive the whole backdrop with one 0..1 value (set by the activity). */
    public void setProgress(float p) {
        // Clamped so out-of-range values cannot push positions or alphas beyond their designed
        // ranges.
        progress = p < 0f ? 0f : (p > 1f ? 1f : p);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;
        float t = progress;
        float cx = w / 2f;
        float cy = h * 0.42f; // slightly above center: the type lives there

        // Faint background grid, fading in over the first third.
        int gridAlpha = (int) (46 * Math.min(1f, t * 3f));
        gridPaint.setAlpha(gridAlpha);
        float spacing = UiKit.dp(getContext(), 44);
        for (float x = spacing; x < w; x += spacing) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (float y = spacing; y < h; y += spacing) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        // Horizontal scan sweep band moving top-to-bottom.
        float sweepY = (t * 1.3f % 1f) * h;
        sweepPaint.setColor(UiKit.ACCENT);
        sweepPaint.setAlpha(10);
        // The 70dp tinted band trails above the line.
        canvas.drawRect(0, sweepY - UiKit.dp(getContext(), 70), w, sweepY, sweepPaint);
        sweepPaint.setAlpha(42);
        canvas.drawRect(0, sweepY - 1, w, sweepY + 1, sweepPaint);

        // Three phased scan rings expanding and fading from center.
        float maxR = Math.min(w, h) * 0.46f;
        for (int i = 0; i < 3; i++) {
            // Rings are offset by thirds. At t = 0 they sit at 0, 1/3 and 2/3 of maxR.
            float local = (t * 0.9f + i / 3f) % 1f;
            float r = local * maxR;
            // Skips the zero-radius ring at the start of each cycle.
            if (r < 1f) continue;
            // Alpha falls from 130 to 0 as the ring reaches maxR.
            int a = (int) (130 * (1f - local));
            ringPaint.setAlpha(a);
            canvas.drawCircle(cx, cy, r, ringPaint);
        }

        // One sweeping arc over a faint full ring.
        float arcR = Math.min(w, h) * 0.30f;
        oval.set(cx - arcR, cy - arcR, cx + arcR, cy + arcR);
        arcPaint.setAlpha(190);
        // Canvas angles run clockwise from 3 o'clock, so -90 starts at 12 o'clock. 620° over the
        // sequence is about 1.7 turns.
        float sweepStart = -90f + t * 620f;
        canvas.drawArc(oval, sweepStart, 70f, false, arcPaint);
        arcPaint.setAlpha(60);
        canvas.drawArc(oval, 0f, 360f, false, arcPaint);

        // Drifting particles with a gentle vertical wrap + twinkle.
        float pr = UiKit.dp(getContext(), 1.6f);
        for (int i = 0; i < PARTICLES; i++) {
            float x = px[i] * w;
            // Particles rise 12% of the height over the sequence. Java's % keeps the sign, so
            // negatives are wrapped: 0.05 − 0.12 = −0.07 becomes 0.93.
            float y = (py[i] - t * 0.12f) % 1f;
            if (y < 0f) y += 1f;
            y *= h;
            // Two full twinkle cycles over the sequence; alpha stays between 40 and 130.
            double twinkle = Math.sin(t * Math.PI * 4d + phase[i]) * 0.5 + 0.5;
            particlePaint.setAlpha((int) (twinkle * 90.0 + 40.0));
            canvas.drawCircle(x, y, pr, particlePaint);
        }
    }
}
