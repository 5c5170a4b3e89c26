/*
 * Asks once whether this phone is spare or used every day, saves a matching contribution preset
 * and then hands over to HomeActivity. onCreate builds a scrolling column with two tappable cards.
 * Each card's listener passes "spare" or "daily" to choose. choose looks up a percentage, reads
 * the free space of the app's files directory, writes the CPU, RAM and GPU percentages, disk size,
 * type and asked flag to the "osm_node" preferences, then calls goNode. goNode launches
 * HomeActivity and finishes this screen; a back press and a failed UI build also lead there.
 */
package com.zalralix.node;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * One-time question: is this a SPARE phone, or the one used EVERY DAY?
 *
 * <ul>
 *   <li><b>Spare phone</b> &rarr; the preset percentage for CPU, RAM and GPU,
 *       and storage set from this phone's actual free space.</li>
 *   <li><b>Daily phone</b> &rarr; the same, with the daily preset.</li>
 * </ul>
 *
 * <p>Every step is wrapped and the screen advances however it ends: a problem
 * here should never keep a user out of the node.</p>
 */
public class PhoneTypeActivity extends Activity {

    /**
     * Every read and write on this screen goes through the private "osm_node" file; the keys
     * written in choose must match what other screens look up.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("osm_node", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            buildUi();
        } catch (Exception e) {
            // A failed build skips straight to home without saving anything, so phone_type_asked
            // stays unset.
            goNode();   // all-or-nothing: never trap the user
        }
    }

    private void buildUi() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(UiKit.BG);
        int pad = UiKit.dp(this, 24);
        col.setPadding(pad, UiKit.dp(this, 44), pad, UiKit.dp(this, 36));

        TextView eyebrow = UiKit.eyebrow(this, "One quick question");
        eyebrow.setTextColor(UiKit.ACCENT);
        col.addView(eyebrow);

        TextView title = UiKit.text(this, "Spare phone or everyday phone?",
                26, UiKit.TEXT, UiKit.medium());
        title.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A 12dp glow with zero offset spreads evenly around the title in the accent colour.
        title.setShadowLayer(UiKit.dp(this, 12), 0, 0, UiKit.ACCENT);
        UiKit.spaceAbove(title, this, 12);
        col.addView(title);

        TextView sub = UiKit.text(this,
                "FreeDome sets this phone's contribution to match how you use it. "
                        + "You can change every setting afterwards.",
                14, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(sub, this, 8);
        col.addView(sub);

        // The card text states its own figures, while the values actually saved come from
        // NodePreset in choose, so the two are kept in step by hand.
        LinearLayout spare = choiceCard(
                "Spare phone",
                "Everything cranked — CPU, RAM and GPU at 95%, and storage at 95% of this phone's free space.",
                new View.OnClickListener() { @Override public void onClick(View v) { choose("spare"); } });
        UiKit.spaceAbove(spare, this, 28);
        col.addView(spare);

        LinearLayout daily = choiceCard(
                "Phone I use every day",
                "Easy does it — CPU, RAM and GPU at 20%, and storage at 20% of this phone's free space.",
                new View.OnClickListener() { @Override public void onClick(View v) { choose("daily"); } });
        UiKit.spaceAbove(daily, this, 16);
        col.addView(daily);

        // Scroll wrapper keeps the two choices reachable on squashed screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.BG);
        scroll.addView(col);
        setContentView(scroll);

        // Staggered starts of 0, 60, 160 and 300 ms with a 450 ms run each mean the last card
        // settles at 750 ms.
        animateIn(title, 0);
        animateIn(sub, 60);
        animateIn(spare, 160);
        animateIn(daily, 300);
    }

    private LinearLayout choiceCard(String heading, String detail, View.OnClickListener onTap) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        android.graphics.drawable.GradientDrawable bg =
                new android.graphics.drawable.GradientDrawable();
        bg.setColor(UiKit.CARD);
        bg.setCornerRadius(UiKit.dp(this, 16));
        bg.setStroke(UiKit.dp(this, 1), UiKit.ACCENT);
        card.setBackground(bg);
        int p = UiKit.dp(this, 22);
        card.setPadding(p, UiKit.dp(this, 20), p, UiKit.dp(this, 20));
        card.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView h = UiKit.text(this, heading, 20, UiKit.TEXT, UiKit.medium());
        card.addView(h);
        TextView d = UiKit.text(this, detail, 14, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(d, this, 6);
        card.addView(d);
        card.setClickable(true);
        card.setOnClickListener(onTap);
        return card;
    }

    private void animateIn(View v, long delayMs) {
        // The start state is set at once rather than by the animators, so the view stays hidden
        // and lowered during its start delay instead of showing fully first.
        v.setAlpha(0f);
        v.setTranslationY(UiKit.dp(this, 18));
        android.animation.ObjectAnimator a =
                android.animation.ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        a.setStartDelay(delayMs);
        a.setDuration(450);
        a.start();
        android.animation.ObjectAnimator y =
                android.animation.ObjectAnimator.ofFloat(v, "translationY", UiKit.dp(this, 18), 0f);
        y.setStartDelay(delayMs);
        y.setDuration(450);
        // Only the slide decelerates; the fade stays on the default interpolator.
        y.setInterpolator(new android.view.animation.DecelerateInterpolator());
        y.start();
    }

    private void choose(String type) {
        try {
            int pct = NodePreset.pctForType(type);
            // Starts at 0 so a StatFs failure still yields a disk figure, computed from zero free
            // bytes.
            long freeBytes = 0;
            try {
                StatFs sf = new StatFs(getFilesDir().getAbsolutePath());
                // Availability, not total: storage is offered out of FREE space.
                freeBytes = sf.getAvailableBytes();
            } catch (Exception ignored) {}
            double disk = NodePreset.diskGbForFreeSpace(freeBytes, pct);
            // All six keys go through one editor, so the preset and the asked flag are saved
            // together. apply writes them without blocking the tap.
            prefs().edit()
                    .putInt("training_power_pct", pct)
                    .putInt("contribution_ram_pct", pct)
                    .putInt("contribution_gpu_pct", pct)
                    .putFloat("contribution_disk_gb", (float) disk)
                    .putBoolean("phone_type_asked", true)
                    .putString("phone_type", type)
                    .apply();
        } catch (Exception ignored) {
            // whatever happens, get out
        }
        // Outside the try, so home opens even when the preset lookup or the preference write
        // throws.
        goNode();
    }

    private void goNode() {
        try {
            startActivity(new Intent(this, HomeActivity.class));
        } catch (Exception ignored) {}
        // Outside the try, so this screen closes even if HomeActivity cannot be started.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; leaving this way saves no preset and leaves phone_type_asked unset.
        goNode();   // back skips the question
    }
}
