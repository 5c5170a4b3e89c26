package com.zalralix.node;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/** A lightweight rotating wireframe globe drawn on a Canvas. */
public class GlobeView extends View {

    private static final int N = 110;            // points on the sphere
    private static final double STEP = 0.02;     // radians per tick
    private static final long TICK_MS = 120;     // ~8 fps: smooth enough, cheap
    /**
     * Unit-sphere x, y, z, fixed at construction. Only angle changes between frames.
     */
    private final float[][] pts = new float[N][3];
    private final int[][] links;                 // point pairs close enough to wire
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private double angle = 0;
    private boolean spinning = false;
    private boolean attached = false;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // A tick already queued when spinning stopped, or when the view detached, ends here
            // without reposting.
            if (!spinning || !attached) return;
            angle += STEP;
            invalidate();
            handler.postDelayed(this, TICK_MS);
        }
    };

    public GlobeView(Context context) {
        super(context);
        // Fibonacci-spiral seeding: near-uniform points on a sphere
        for (int i = 0; i < N; i++) {
            // The half-step offset keeps points off the exact poles. With N = 110, y runs from
            // about 0.991 down to about -0.991.
            double y = 1.0 - (2.0 * (i + 0.5) / N);
            // Math.max guards against a tiny negative from rounding near the poles.
            double r = Math.sqrt(Math.max(0, 1.0 - y * y));
            double theta = i * 2.399963229728653;  // golden angle
            pts[i][0] = (float) (Math.cos(theta) * r);
            pts[i][1] = (float) y;
            pts[i][2] = (float) (Math.sin(theta) * r);
        }
        // Build wire links between near neighbours in 3D space.
        ArrayList<int[]> ls = new ArrayList<>();
        // 0.16 is 0.4 squared, a distance of 0.4 on the unit sphere. The pair scan is
        // 110 * 109 / 2 = 5995 checks, done once.
        double max2 = 0.16; // squared distance threshold
        for (int i = 0; i < N; i++) {
            for (int j = i + 1; j < N; j++) {
                double dx = pts[i][0] - pts[j][0], dy = pts[i][1] - pts[j][1], dz = pts[i][2] - pts[j][2];
                if (dx * dx + dy * dy + dz * dz < max2) ls.add(new int[]{i, j});
            }
        }
        links = ls.toArray(new int[0][]);
    }

    /** Toggles the rotation. The tick is only posted while attached. */
    public void setSpinning(boolean on) {
        // A repeated call with the same value leaves the running tick's timing alone.
        if (spinning == on) return;
        spinning = on;
        handler.removeCallbacks(tick);
        // While detached only the flag is stored. onAttachedToWindow starts the tick later.
        if (on && attached) handler.postDelayed(tick, TICK_MS);
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Resume the spin if it was switched on while detached.
        if (spinning) handler.postDelayed(tick, TICK_MS);
    }

    @Override protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        // The smaller scale keeps the globe inside both dimensions. For a 1000 x 600 view, R =
        // min(340, 228) = 228.
        float R = Math.min(0.34f * w, 0.38f * h);  // the globe's projection scale

        // --- BACKDROP: a radial wash over the widget rect.
        paint.setShader(new RadialGradient(cx, cy, R * 1.8f,
                0x303BE6D0, 0x003BE6D0, Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, w, h, paint);
        // The shader has to be cleared, or it would paint over the colours set for the strokes
        // below.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        // Two faint orbital circles behind the globe.
        paint.setColor(0x243BE6D0);
        canvas.drawCircle(cx, cy, R * 1.15f, paint);
        paint.setColor(0x123BE6D0);
        canvas.drawCircle(cx, cy, R * 1.37f, paint);
        // A tilted ellipse (the equator ring).
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(-24f);
        paint.setColor(0x653BE6D0);
        canvas.drawOval(-R * 1.5f, -R * 0.36f, R * 1.5f, R * 0.36f, paint);
        canvas.restore();

        double ca = Math.cos(angle), sa = Math.sin(angle);
        float[] sx = new float[N], sy = new float[N], sz = new float[N];
        for (int i = 0; i < N; i++) {
            // rotate around Y axis, then project orthographically
            double x = pts[i][0] * ca + pts[i][2] * sa;
            double z = -pts[i][0] * sa + pts[i][2] * ca;
            sx[i] = cx + (float) x * R;
            sy[i] = cy + pts[i][1] * R;
            sz[i] = (float) z;
        }

        // --- WIRES: alpha follows the depth of the first endpoint so the far
        // hemisphere recedes; drawn first so the dots sit on top of them.
        paint.setStrokeWidth(1f);
        for (int[] l : links) {
            // With z in [-1, 1], wire alpha runs from 14 on the far side to 48 on the near side.
            int a = (int) ((sz[l[0]] + 1f) * 17f + 14f);
            paint.setColor(Color.argb(Math.max(0, Math.min(255, a)), 59, 230, 208));
            canvas.drawLine(sx[l[0]], sy[l[0]], sx[l[1]], sy[l[1]], paint);
        }

        // --- DOTS: depth-graded, so the near side burns and the far side
        // fades - a cheap stand-in for spherical shading.
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < N; i++) {
            // Dot alpha runs from 65 at z = -1 to 245 at z = 1. Dots with z above 0.3 are drawn at
            // twice the radius.
            int a = (int) ((sz[i] + 1f) * 90f + 65f);
            paint.setColor(Color.argb(Math.max(0, Math.min(255, a)), 59, 230, 208));
            canvas.drawCircle(sx[i], sy[i], sz[i] > 0.3 ? 2f : 1f, paint);
        }
        // One brighter star off the globe's upper right.
        paint.setColor(UiKit.ACCENT);
        canvas.drawCircle(cx + R * 1.35f, cy - R * 0.56f, 3f, paint);
    }
}
