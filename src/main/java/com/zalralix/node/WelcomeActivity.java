/*
 * Builds the welcome screen entirely in code: an animated backdrop view behind a centered stack
 * holding a per-letter headline, an accent rule and a caption, each started on its own delay. A
 * handler timer, a tap or the back key all lead through fadeOutAndGo or goNext, which choose the
 * next activity from a saved preference and finish this one. The fadeStarted and gone flags let
 * each of those paths act at most once. onDestroy cancels the timer and the two long-lived
 * animators.
 */
package com.zalralix.node;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-bleed welcome screen: "Welcome to FreeDome" for a new account,
 * "Welcome Back" otherwise. Auto-advances after SEQUENCE_MS with a fade,
 * or on tap. Wrapped defensively: any error routes straight to the next
 * screen — welcome must never block the app.
 */
public class WelcomeActivity extends Activity {

    /**
     * Intent extra read in onCreate; true picks the new-account headline and caption, while a
     * missing extra or null intent gives false.
     */
    public static final String EXTRA_CREATED = "created";
    /**
     * Serves as both the backdrop animation length and the auto-advance delay, so the backdrop
     * reaches progress 1 just as the fade begins.
     */
    private static final long SEQUENCE_MS = 3000;
    private static final long FADE_MS = 380;

    /**
     * The no-argument Handler binds to the looper of the thread constructing the activity, so the
     * delayed advance runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private ValueAnimator backdropAnim;
    private ValueAnimator glowAnim;
    /**
     * Stops a tap after the timer (or the reverse) from starting a second fade.
     */
    private boolean fadeStarted = false;
    /**
     * Set once goNext runs, so startActivity and finish happen only once even if several callbacks
     * reach goNext.
     */
    private boolean gone = false;

    /**
     * goNext reads the phone_type_asked flag from this preferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("osm_node", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Evaluated outside the try so the flag is known before any view is built.
        boolean created = getIntent() != null && getIntent().getBooleanExtra(EXTRA_CREATED, false);
        try {
            buildAndRun(created);
        } catch (Exception e) {
            // The screen may be half built here; leaving at once keeps a layout error from
            // stranding the user.
            goNext(); // welcome must never block the app
        }
    }

    private void buildAndRun(boolean created) {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(UiKit.BG);

        final WelcomeView backdrop = new WelcomeView(this);
        root.addView(backdrop, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // --- centered stack: eyebrow, headline letters, rule, caption ---
        final LinearLayout stack = new LinearLayout(this);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams stackLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        stackLp.gravity = Gravity.CENTER;
        root.addView(stack, stackLp);

        TextView eyebrow = UiKit.eyebrow(this, "FreeDome");
        eyebrow.setTextColor(UiKit.ACCENT);
        eyebrow.setGravity(Gravity.CENTER);
        stack.addView(eyebrow);

        // Headline letters stagger in from below, each with an accent
        // shadow. Kept as TextViews so the glow can pulse.
        final String headline = WelcomeText.headline(created);
        LinearLayout word = new LinearLayout(this);
        word.setOrientation(LinearLayout.HORIZONTAL);
        word.setGravity(Gravity.CENTER);
        UiKit.spaceAbove(word, this, 14);
        stack.addView(word);

        final List<TextView> letters = new ArrayList<TextView>();
        // Counts letters only, so spaces add no extra stagger; in "Welcome Back" the B gets index
        // 7 and a delay of 150 + 7 × 45 = 465 ms.
        int index = 0;
        for (int i = 0; i < headline.length(); i++) {
            char c = headline.charAt(i);
            if (c == ' ') {
                View gap = new View(this);
                // A 10 dp wide, 1 px tall spacer stands in for each space, since spaces get no
                // TextView.
                LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(UiKit.dp(this, 10), 1);
                word.addView(gap, gp);
                continue;
            }
            TextView letter = UiKit.text(this, String.valueOf(c), 32, UiKit.TEXT, UiKit.medium());
            letter.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // shadowLayer needs sw layer
            letter.setShadowLayer(UiKit.dp(this, 10), 0, 0, UiKit.ACCENT);
            letter.setAlpha(0f);
            letter.setTranslationY(UiKit.dp(this, 22));
            word.addView(letter);
            letters.add(letter);
            animateLetter(letter, index);
            index++;
        }
        // Started after the loop so the animator's update listener sees every letter in the shared
        // list.
        startGlowPulse(letters);

        // --- accent rule under the headline, extends from center ---
        final View rule = new View(this);
        GradientDrawable ruleBg = new GradientDrawable();
        ruleBg.setColor(UiKit.ACCENT);
        ruleBg.setCornerRadius(UiKit.dp(this, 1));
        rule.setBackground(ruleBg);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(UiKit.dp(this, 120), UiKit.dp(this, 2));
        rule.setLayoutParams(rlp);
        UiKit.spaceAbove(rule, this, 18);
        rule.setScaleX(0f);
        stack.addView(rule);
        // Grows the rule outward from its center between 650 ms and 1450 ms.
        ObjectAnimator ruleAnim = ObjectAnimator.ofFloat(rule, "scaleX", 0f, 1f);
        ruleAnim.setStartDelay(650);
        ruleAnim.setDuration(800);
        ruleAnim.setInterpolator(new DecelerateInterpolator());
        ruleAnim.start();

        // --- caption under the rule ---
        TextView caption = UiKit.text(this,
                created ? "A new node joins the network." : "Good to see you again.",
                14, UiKit.TEXT_DIM, UiKit.regular());
        caption.setGravity(Gravity.CENTER);
        caption.setAlpha(0f);
        UiKit.spaceAbove(caption, this, 14);
        stack.addView(caption);
        // The caption fades in from 900 ms to 1600 ms, after most letters have risen.
        ObjectAnimator capEnter = ObjectAnimator.ofFloat(caption, "alpha", 0f, 1f);
        capEnter.setStartDelay(900);
        capEnter.setDuration(700);
        capEnter.start();

        // --- drive the backdrop animation ---
        backdropAnim = ValueAnimator.ofFloat(0f, 1f);
        backdropAnim.setDuration(SEQUENCE_MS);
        backdropAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // Each frame pushes the 0..1 value into the backdrop, which redraws from that
                // single number.
                backdrop.setProgress(((Float) a.getAnimatedValue()).floatValue());
            }
        });
        backdropAnim.start();

        // Tap anywhere skips.
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fadeOutAndGo(stack); }
        });

        setContentView(root);
        // Posted only after setContentView, so an exception earlier in setup leaves no pending
        // timer behind.
        handler.postDelayed(new Runnable() {
            @Override public void run() { fadeOutAndGo(stack); }
        }, SEQUENCE_MS);
    }

    /** One letter: staggered fade + rise. */
    private void animateLetter(TextView letter, int index) {
        // For "Welcome to FreeDome" the last of 17 letters has index 16, starting at 150 + 16 × 45
        // = 870 ms and finishing at 1420 ms.
        long delay = 150 + index * 45L;
        ObjectAnimator fade = ObjectAnimator.ofFloat(letter, "alpha", 0f, 1f);
        fade.setStartDelay(delay);
        fade.setDuration(550);
        fade.start();
        ObjectAnimator rise = ObjectAnimator.ofFloat(letter, "translationY", UiKit.dp(this, 22), 0f);
        rise.setStartDelay(delay);
        rise.setDuration(550);
        rise.setInterpolator(new DecelerateInterpolator());
        rise.start();
    }

    /** Headline shadow pulse: glow radius swells, then settles. */
    private void startGlowPulse(final List<TextView> letters) {
        // Three keyframes: with t mapped to 8 + 20t dp the shadow radius goes 8 dp, up to 28 dp,
        // then settles at 15 dp, over 300–2200 ms.
        glowAnim = ValueAnimator.ofFloat(0f, 1f, 0.35f);
        glowAnim.setStartDelay(300);
        glowAnim.setDuration(1900);
        glowAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                float t = ((Float) a.getAnimatedValue()).floatValue();
                float radius = UiKit.dp(WelcomeActivity.this, 8 + 20 * t);
                for (TextView letter : letters) {
                    letter.setShadowLayer(radius, 0, 0, UiKit.ACCENT);
                }
            }
        });
        glowAnim.start();
    }

    private void fadeOutAndGo(View stack) {
        // Whichever of the timer or a tap arrives first wins; later calls return here.
        if (fadeStarted || gone) return;
        fadeStarted = true;
        // Drops the pending auto-advance so a tap does not leave the timer to fire later.
        handler.removeCallbacksAndMessages(null);
        if (backdropAnim != null) backdropAnim.cancel();
        if (glowAnim != null) glowAnim.cancel();
        try {
            ObjectAnimator fade = ObjectAnimator.ofFloat(stack, "alpha", 1f, 0f);
            fade.setDuration(FADE_MS);
            // Both callbacks lead to goNext; a cancel is followed by an end callback too, and the
            // gone flag absorbs the second call.
            fade.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) { goNext(); }
                @Override public void onAnimationCancel(Animator a) { goNext(); }
            });
            fade.start();
        } catch (Exception e) {
            goNext();
        }
    }

    private void goNext() {
        if (gone) return;
        gone = true;
        handler.removeCallbacksAndMessages(null);
        try {
            // EntryGate chooses from whether the phone type question was already asked; PHONE_TYPE
            // opens PhoneTypeActivity, any other answer opens HomeActivity.
            Class<?> dest = EntryGate.screenAfterWelcome(
                    prefs().getBoolean("phone_type_asked", false))
                    == EntryGate.PHONE_TYPE ? PhoneTypeActivity.class : HomeActivity.class;
            startActivity(new Intent(this, dest));
        } catch (Exception e) {
            // Second attempt goes straight to the home screen; if that also throws, the activity
            // still finishes below.
            try {
                startActivity(new Intent(this, HomeActivity.class));
            } catch (Exception ignored) { }
        }
        // Reached on every path once gone is set, so this screen never stays on the back stack.
        finish();
    }

    @Override public void onBackPressed() {
        // Skips the fade entirely and advances at once instead of closing the app.
        goNext(); // the entry flow can never trap you on this screen
    }

    @Override protected void onDestroy() {
        // Cancelling here keeps the timer from calling goNext and the animators from updating
        // views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (backdropAnim != null) backdropAnim.cancel();
        if (glowAnim != null) glowAnim.cancel();
        super.onDestroy();
    }
}
