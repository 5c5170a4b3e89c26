/*
 * Draws a line chart of recent float values in a View. Values come in through setPoints, addPoint
 * or clearPoints, each calling invalidate() to redraw. onDraw scales the y axis to the stored min
 * and max with some headroom, then draws three grid lines, a filled area under the line, the line
 * and a dot on the last point.
 */
package com.zalralix.node;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A loss curve: a line chart of recent loss values, auto-scaled, with a
 * filled area under the line and a dot on the latest point.
 */
public class LossCurveView extends View {

    /**
     * Holds only finite values; addPoint keeps at most 240 by dropping the oldest, while setPoints
     * does not cap.
     */
    private final ArrayList<Float> points = new ArrayList<Float>();
    private final Paint gridPaint = new Paint();
    private final Paint linePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final Paint dotPaint = new Paint();

    public LossCurveView(Context context) {
        super(context);
        gridPaint.setColor(UiKit.GRID);
        gridPaint.setStrokeWidth(1f);

        linePaint.setColor(UiKit.ACCENT);
        linePaint.setStrokeWidth(UiKit.dp(context, 2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setColor(UiKit.ACCENT);
        fillPaint.setAlpha(46);   // ~18% fill under the line
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        dotPaint.setColor(UiKit.ACCENT);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
    }

    public void setAccentColor(int color) {
        linePaint.setColor(color);
        fillPaint.setColor(color);
        // setColor also sets alpha to the colour's own, so the fill's low opacity has to be
        // applied again.
        fillPaint.setAlpha(46);
        dotPaint.setColor(color);
        invalidate();
    }

    /**
     * Replaces all points, skipping null, NaN and infinite entries.
     */
    public void setPoints(List<Float> values) {
        points.clear();
        if (values != null) {
            for (Float v : values) {
                if (v != null && !v.isNaN() && !v.isInfinite()) points.add(v);
            }
        }
        invalidate();
    }

    public void addPoint(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return;
        points.add(value);
        while (points.size() > 240) points.remove(0);
        invalidate();
    }

    public void clearPoints() {
        points.clear();
        invalidate();
    }

    public int pointCount() {
        return points.size();
    }

    public float firstPoint() {
        // NaN stands for "no data", so callers must test with isNaN rather than compare.
        return points.isEmpty() ? Float.NaN : points.get(0);
    }

    public float lastPoint() {
        return points.isEmpty() ? Float.NaN : points.get(points.size() - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) return;

        // Three faint grid rows so the card reads as a chart, not a blob.
        for (int i = 1; i <= 3; i++) {
            // Lines at one quarter, one half and three quarters of the height.
            float y = h * i / 4f;
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        if (points.isEmpty()) {
            // No data yet: a flat dim baseline so the card isn't dead space.
            float y = h * 0.7f;
            canvas.drawLine(0, y, w, y, gridPaint);
            return;
        }

        // Auto-scale to the visible range with a little headroom.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float v : points) {
            if (v < min) min = v;
            if (v > max) max = v;
        }
        float span = max - min;
        // A flat series would give span 0 and divide by zero, so it is widened by 0.5 each way:
        // all 2.0 gives 1.5 to 2.5 and a line at mid-height. Otherwise 8% is added each side: min
        // 1 and max 3 become 0.84 and 3.16.
        if (span < 1e-6f) { max += 0.5f; min -= 0.5f; span = max - min; }
        else { max += span * 0.08f; min -= span * 0.08f; span = max - min; }

        float pad = UiKit.dp(getContext(), 6);
        // Vertical room left after pad at top and bottom.
        float plotH = h - pad * 2f;
        Path line = new Path();
        Path fill = new Path();

        int n = points.size();
        for (int i = 0; i < n; i++) {
            // Points are spread evenly over the full width; a single point sits in the middle.
            float x = (n == 1) ? (w / 2f) : (w * i / (float) (n - 1));
            // Screen y grows downward, so the value is flipped: the smallest value lands at
            // pad+plotH and the largest at pad.
            float y = pad + plotH * (1f - (points.get(i) - min) / span);
            if (i == 0) {
                line.moveTo(x, y);
                // The fill starts at the bottom edge under the first point, follows the line,
                // drops to the bottom at the last x and closes.
                fill.moveTo(x, h);
                fill.lineTo(x, y);
            } else {
                line.lineTo(x, y);
                fill.lineTo(x, y);
            }
            if (i == n - 1) {
                fill.lineTo(x, h);
                fill.close();
                // Fill is drawn before the line so the line sits on top, and the dot marks the
                // newest value.
                canvas.drawPath(fill, fillPaint);
                canvas.drawPath(line, linePaint);
                canvas.drawCircle(x, y, UiKit.dp(getContext(), 3), dotPaint);
            }
        }
    }
}
