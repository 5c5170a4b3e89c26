/*
 * Holds the app's colour palette as ARGB ints and static helpers that build styled views in code.
 * Sizes are given in dp and converted to pixels through `dp` with the device's display density.
 * Text and buttons take their fonts from `medium` and `regular`. `primaryButton` starts from
 * `plainButton` and only replaces its colours, and `kvRow` uses `spaceAbove` to space its rows.
 */
package com.zalralix.node;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** The app's dark theme and the small view builders every screen shares. */
public final class UiKit {

    /**
     * Each colour has alpha 0xFF, so every one is fully opaque.
     */
    public static final int BG = 0xFF06121F;
    public static final int CARD = 0xFF0D1E30;
    public static final int CARD_BORDER = 0xFF1E3550;
    public static final int TEXT = 0xFFECEFF3;
    public static final int TEXT_DIM = 0xFF9AA4AE;
    public static final int TEXT_FAINT = 0xFF5E6A76;
    public static final int ACCENT = 0xFF3BE6D0;
    public static final int ACCENT_TEXT = 0xFF06121F;
    public static final int WARN = 0xFFFFB454;
    public static final int GRID = 0xFF16283C;

    private UiKit() {}

    public static int dp(Context ctx, float dp) {
        // Rounds to the nearest pixel, so at density 2.0, 18 dp gives 36 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }

    public static TextView text(Context ctx, String s, float sp, int color, Typeface face) {
        TextView t = new TextView(ctx);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setTypeface(face);
        return t;
    }

    /** A small letter-spaced capitals label above a card's content. */
    public static TextView eyebrow(Context ctx, String s) {
        // `Locale.ROOT` keeps the upper-casing the same on every device language.
        TextView t = text(ctx, s.toUpperCase(java.util.Locale.ROOT), 11, TEXT_DIM, medium());
        // Letter spacing is measured in ems, so 0.12 adds about an eighth of the text size between
        // letters.
        t.setLetterSpacing(0.12f);
        return t;
    }

    public static Typeface medium() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public static Typeface regular() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    /** Sets a top margin, keeping the width, height and weight of any LayoutParams already set. */
    public static void spaceAbove(View v, Context ctx, int dp) {
        ViewGroup.LayoutParams old = v.getLayoutParams();
        LinearLayout.LayoutParams lp;
        // The result is always LinearLayout params, so the view is meant to sit inside a
        // LinearLayout.
        if (old instanceof LinearLayout.LayoutParams) lp = (LinearLayout.LayoutParams) old;
        else if (old != null) lp = new LinearLayout.LayoutParams(old);
        else lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(ctx, dp);
        v.setLayoutParams(lp);
    }

    public static LinearLayout card(Context ctx) {
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setStroke(dp(ctx, 1), CARD_BORDER);
        bg.setCornerRadius(dp(ctx, 16));
        c.setBackground(bg);
        int p = dp(ctx, 18);
        c.setPadding(p, p, p, p);
        return c;
    }

    /** One key on the left and its value on the right, added to parent. */
    public static void kvRow(Context ctx, LinearLayout parent, String key, String value) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView k = text(ctx, key, 14, TEXT_DIM, regular());
        // Zero width with weight 1 lets the key take the spare space, which pushes the value to
        // the right edge.
        row.addView(k, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(text(ctx, value, 14, TEXT, medium()));
        // Leaves 8 dp between consecutive rows.
        spaceAbove(row, ctx, 8);
        parent.addView(row);
    }

    public static ProgressBar bar(Context ctx) {
        ProgressBar b = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 lets callers pass a percentage straight to `setProgress`.
        b.setMax(100);
        return b;
    }

    public static GradientDrawable primaryBg(Context ctx) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ACCENT);
        bg.setCornerRadius(dp(ctx, 12));
        return bg;
    }

    /**
     * Builds a full-width, 48dp-tall button with a card-coloured rounded background and a
     * one-pixel border, used for the secondary action.
     */
    public static Button plainButton(Context ctx, String text) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextSize(15);
        b.setTypeface(medium());
        b.setTextColor(TEXT);
        // Keeps the label's own letter case instead of the platform's capitals for buttons.
        b.setAllCaps(false);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        bg.setCornerRadius(dp(ctx, 12));
        // This stroke is 1 raw pixel, while `card` uses `dp(ctx, 1)`.
        bg.setStroke(1, CARD_BORDER);
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 48)));
        return b;
    }

    /**
     * Same size and text styling as plainButton, but with the accent background and text colour
     * for the main action.
     */
    public static Button primaryButton(Context ctx, String text) {
        // Keeps the size, text size and font from `plainButton` and replaces only the text colour
        // and background.
        Button b = plainButton(ctx, text);
        b.setTextColor(ACCENT_TEXT);
        b.setBackground(primaryBg(ctx));
        return b;
    }
}
