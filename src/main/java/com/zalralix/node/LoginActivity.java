/*
 * Shows a sign-up or sign-in form inside a card and links this device to an account. renderForm
 * rebuilds the card for the mode in showLogin, and renderCodeStep replaces it when login needs an
 * emailed code. Each submit checks the input with AccountForm, reads the coordinator address and
 * node credentials from shared preferences, and runs AccountClient on a single background thread.
 * On success it writes the session to preferences, adopts or binds the node, refreshes the balance
 * and opens WelcomeActivity back on the UI thread. The busy flag and setBusy stop a second submit
 * while a request is running.
 */
package com.zalralix.node;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginActivity extends Activity {

    /**
     * Package-visible key under which leaveNote stores a one-line warning when setup only partly
     * succeeded; nothing in this class reads it back.
     */
    static final String PREF_NOTE = "account_note";

    private EditText userInput;
    private EditText passInput;
    private EditText confirmInput;
    private EditText emailInput;
    private EditText codeInput;
    private Button createBtn;
    private Button loginBtn;
    private TextView msgView;

    /**
     * True from submit until the request fails; every do* method returns early while it is set, so
     * one tap sends at most one request.
     */
    private boolean busy = false;
    /**
     * Chooses which form renderForm builds: false, the starting value, gives the create-account
     * form and true gives sign-in.
     */
    private boolean showLogin = false;
    /**
     * Challenge from a login that needs a code; set by renderCodeStep, cleared on success or on
     * "Back to sign in", and doLogin2fa does nothing while it is null.
     */
    private String pendingChallenge = null;
    /**
     * Only this card's children are swapped between the create, sign-in and code forms; the title
     * and subtitle above it stay.
     */
    private LinearLayout formCard;

    /**
     * One worker thread, so requests run one at a time in the order they are submitted, off the
     * main thread.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /**
     * Set in onDestroy; success callbacks check it so a finished request does not navigate from a
     * closed screen.
     */
    private boolean destroyed = false;

    /**
     * The coordinator address, node credentials and session all live in this one private
     * preferences file.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("osm_node", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(UiKit.BG);
        int pad = UiKit.dp(this, 24);
        content.setPadding(pad, UiKit.dp(this, 40), pad, UiKit.dp(this, 36));

        TextView title = UiKit.text(this, "FreeDome AI", 24, UiKit.TEXT, UiKit.medium());
        content.addView(title);

        TextView sub = UiKit.text(this,
                "Contribute this phone's resources to the pool \u2014 your credits and node record live in your account.",
                14, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(sub, this, 6);
        content.addView(sub);

        formCard = UiKit.card(this);
        UiKit.spaceAbove(formCard, this, 24);
        content.addView(formCard);
        // renderForm returns at once while formCard is null, so it must run after the card is
        // created.
        renderForm();

        // The whole column scrolls so the longer create form stays reachable on short screens or
        // with the keyboard open.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.BG);
        scroll.addView(content);
        setContentView(scroll);
    }

    private TextView formLabel(String t) {
        TextView v = UiKit.text(this, t, 13, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(v, this, 12);
        return v;
    }

    private void styleInput(EditText e) {
        e.setTextColor(UiKit.TEXT);
        e.setHintTextColor(UiKit.TEXT_FAINT);
        e.setTextSize(15);
        e.setSingleLine(true);
    }

    private Button formButton(String label, android.view.View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(14);
        b.setTypeface(UiKit.medium());
        b.setTextColor(UiKit.TEXT);
        b.setAllCaps(false);
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(UiKit.BG);
        gd.setStroke(UiKit.dp(this, 1), UiKit.CARD_BORDER);
        gd.setCornerRadius(UiKit.dp(this, 10));
        b.setBackground(gd);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 44));
        b.setLayoutParams(lp);
        b.setOnClickListener(l);
        return b;
    }

    private void setMsg(String m) {
        // Returns quietly if no form has built the message view yet; null or empty text hides the
        // view so it takes no space.
        if (msgView == null) return;
        msgView.setText(m == null ? "" : m);
        msgView.setVisibility((m == null || m.length() == 0) ? View.GONE : View.VISIBLE);
    }

    private void setBusy(boolean b) {
        busy = b;
        // Each check skips a button the current form lacks: the sign-in form has no create button
        // and the code step stores neither, so there only the busy flag blocks repeats.
        if (createBtn != null) createBtn.setEnabled(!b);
        if (loginBtn != null) loginBtn.setEnabled(!b);
    }

    private void renderForm() {
        if (formCard == null) return;
        // The form is rebuilt from nothing; references to views from the other mode are nulled so
        // the null checks in doCreateAccount, setBusy and doLogin2fa see what is really on screen.
        formCard.removeAllViews();
        createBtn = null; loginBtn = null; msgView = null;
        confirmInput = null; emailInput = null; codeInput = null;

        if (showLogin) {
            formCard.addView(UiKit.eyebrow(this, "Sign in"));
            TextView hint = UiKit.text(this,
                    "Sign in with your FreeDome account \u2014 your credits and node record live there.",
                    12, UiKit.TEXT_DIM, UiKit.regular());
            UiKit.spaceAbove(hint, this, 6);
            formCard.addView(hint);

            formCard.addView(formLabel("Username"));
            userInput = new EditText(this);
            styleInput(userInput);
            formCard.addView(userInput);

            formCard.addView(formLabel("Password"));
            passInput = new EditText(this);
            passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            styleInput(passInput);
            formCard.addView(passInput);

            msgView = UiKit.text(this, "", 13, UiKit.WARN, UiKit.regular());
            msgView.setVisibility(View.GONE);
            UiKit.spaceAbove(msgView, this, 8);
            formCard.addView(msgView);

            loginBtn = formButton("Log in", new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { doLogin(); }
            });
            UiKit.spaceAbove(loginBtn, this, 10);
            formCard.addView(loginBtn);

            TextView swap = UiKit.text(this, "New to FreeDome? Create an account", 13, UiKit.ACCENT, UiKit.medium());
            UiKit.spaceAbove(swap, this, 12);
            swap.setOnClickListener(new android.view.View.OnClickListener() {
                // Switching modes creates new inputs, so text already typed is dropped.
                public void onClick(android.view.View v) { showLogin = false; renderForm(); }
            });
            formCard.addView(swap);
        } else {
            formCard.addView(UiKit.eyebrow(this, "Create your account"));
            TextView hint = UiKit.text(this,
                    "Create a FreeDome account to run this node \u2014 your credits and contribution record live in your account.",
                    12, UiKit.TEXT_DIM, UiKit.regular());
            UiKit.spaceAbove(hint, this, 6);
            formCard.addView(hint);

            formCard.addView(formLabel("Username"));
            userInput = new EditText(this);
            styleInput(userInput);
            formCard.addView(userInput);

            formCard.addView(formLabel("Password"));
            passInput = new EditText(this);
            passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            styleInput(passInput);
            formCard.addView(passInput);

            formCard.addView(formLabel("Confirm password"));
            confirmInput = new EditText(this);
            confirmInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            styleInput(confirmInput);
            formCard.addView(confirmInput);

            formCard.addView(formLabel("Email (optional)"));
            emailInput = new EditText(this);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            styleInput(emailInput);
            formCard.addView(emailInput);

            msgView = UiKit.text(this, "", 13, UiKit.WARN, UiKit.regular());
            msgView.setVisibility(View.GONE);
            UiKit.spaceAbove(msgView, this, 8);
            formCard.addView(msgView);

            createBtn = formButton("Create account", new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { doCreateAccount(); }
            });
            UiKit.spaceAbove(createBtn, this, 10);
            formCard.addView(createBtn);

            TextView swap = UiKit.text(this, "I already have an account \u2014 sign in", 13, UiKit.ACCENT, UiKit.medium());
            UiKit.spaceAbove(swap, this, 12);
            swap.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) { showLogin = true; renderForm(); }
            });
            formCard.addView(swap);
        }
    }

    private String coordinatorBase() {
        return NodeService.coordinatorBase(prefs());
    }

    /**
     * Writes the whole session in one editor and applies it together; optional wallet and email
     * keys are removed when null so values from an earlier account do not survive, and the
     * invite-code key is always cleared.
     */
    private void storeSession(AccountClient.Session s) {
        SharedPreferences.Editor ed = prefs().edit()
                .putString("session_token", s.sessionToken)
                .putString("account_id", s.accountId)
                .putString("account_username", s.username);
        ed.remove("account_invite_code");
        ed.putLong("account_token_allowance", s.tokenAllowance);
        if (s.walletAddress != null) ed.putString("account_wallet_address", s.walletAddress);
        else ed.remove("account_wallet_address");
        if (s.email != null) ed.putString("account_email", s.email);
        else ed.remove("account_email");
        ed.putBoolean("account_email_verified", s.emailVerified);
        ed.putBoolean("account_two_factor_enabled", s.twoFactorEnabled);
        ed.apply();
    }

    private void leaveNote(String note) {
        // Null or empty notes are ignored, leaving any earlier note in place.
        if (note == null || note.length() == 0) return;
        prefs().edit().putString(PREF_NOTE, note).apply();
    }

    /** Account created/signed in — send the user to the welcome screen. */
    private void goWelcome(boolean created) {
        // The extra tells the next screen whether the account was just created; finish() takes
        // this screen off the back stack so Back does not return to the form.
        Intent i = new Intent(this, WelcomeActivity.class);
        i.putExtra("created", created);
        startActivity(i);
        finish();
    }

    private void doCreateAccount() {
        // Ignores taps while a request is running.
        if (busy) return;
        final String user = userInput.getText().toString().trim();
        final String pass = passInput.getText().toString();
        // Confirm and email fields exist only in the create form; the guards give "" if they are
        // absent.
        final String confirm = confirmInput != null ? confirmInput.getText().toString() : "";
        final String email = emailInput != null ? emailInput.getText().toString().trim() : "";
        // createError returns a message or null; a message is shown inline and no request is made.
        String err = AccountForm.createError(user, pass, confirm);
        if (err != null) { setMsg(err); return; }
        final SharedPreferences prefs = prefs();
        // Preferences are read here, on the UI thread, and handed to the worker as final copies; a
        // null node_id means this device has no node to claim.
        final String nodeId = prefs.getString("node_id", null);
        final String nodeToken = prefs.getString("token", null);
        final String base = coordinatorBase();
        // Busy is set before the task is queued so a second tap before the worker starts is
        // already rejected.
        setBusy(true);
        setMsg("");
        exec.execute(new Runnable() { public void run() {
            try {
                AccountClient.Session s = AccountClient.create(base, user, pass,
                        nodeId, nodeToken, email);
                storeSession(s);
                AccountBalance.refresh(prefs);
                // A node was offered but the server did not bind it; the account still counts as
                // created, so a note is left and the flow continues to the welcome screen.
                if (nodeId != null && !s.nodeBound) {
                    leaveNote("Account created \u2014 but this device's node belongs to another account, so it wasn't claimed.");
                }
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    goWelcome(true);
                }});
            } catch (final AccountClient.AccountError e) {
                // On failure the buttons come back and the server's message is shown so the user
                // can edit and retry.
                runOnUiThread(new Runnable() { public void run() {
                    setBusy(false);
                    setMsg(e.getMessage());
                }});
            }
        }});
    }

    private void doLogin() {
        // Same guard, validation and off-thread pattern as doCreateAccount, with only username and
        // password.
        if (busy) return;
        final String user = userInput.getText().toString().trim();
        final String pass = passInput.getText().toString();
        String err = AccountForm.loginError(user, pass);
        if (err != null) { setMsg(err); return; }
        final SharedPreferences prefs = prefs();
        final String nodeId = prefs.getString("node_id", null);
        final String nodeToken = prefs.getString("token", null);
        final String base = coordinatorBase();
        setBusy(true);
        setMsg("");
        exec.execute(new Runnable() { public void run() {
            try {
                final AccountClient.Session s = AccountClient.login(base, user, pass);
                // Nothing is stored yet: this session carries the challenge and email hint, and
                // the card switches to the code form with buttons enabled again.
                if (s.twoFactorRequired) {
                    runOnUiThread(new Runnable() { public void run() {
                        if (destroyed) return;
                        setBusy(false);
                        renderCodeStep(s);
                    }});
                    return;
                }
                storeSession(s);
                // If the account already has a node, its id, token and job count replace this
                // device's local node values; the name is overwritten only when non-empty.
                if (s.node != null && s.node.nodeId != null) {
                    SharedPreferences.Editor ed = prefs.edit()
                            .putString("node_id", s.node.nodeId)
                            .putString("token", s.node.token)
                            .putLong("srv_jobs", s.node.jobsDone);
                    if (s.node.name != null && s.node.name.length() > 0)
                        ed.putString("node_name", s.node.name);
                    ed.apply();
                } else if (nodeId != null && nodeToken != null) {
                    try {
                        AccountClient.attach(base, s.sessionToken, nodeId, nodeToken);
                    } catch (AccountClient.AccountError e) {
                        leaveNote("Logged in \u2014 but binding this device's node failed: " + e.getMessage());
                    }
                }
                // Called after storeSession and the node writes, so it gets preferences that
                // already hold the new session.
                AccountBalance.refresh(prefs);
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    goWelcome(false);
                }});
            } catch (final AccountClient.AccountError e) {
                runOnUiThread(new Runnable() { public void run() {
                    setBusy(false);
                    setMsg(e.getMessage());
                }});
            }
        }});
    }

    private void renderCodeStep(AccountClient.Session s) {
        // Replaces the card with a code form; the Session passed in is the one from a login that
        // needs a code.
        if (formCard == null) return;
        // Kept in a field because doLogin2fa runs later from a click and needs the challenge from
        // this login.
        pendingChallenge = s.challenge;
        final String hint = s.emailHint;
        formCard.removeAllViews();
        formCard.addView(UiKit.eyebrow(this, "Sign in \u2014 one more step"));
        TextView t = UiKit.text(this,
                "We emailed a 6-digit code to " + (hint != null ? hint : "your email") + " \u2014 enter it to finish signing in.",
                12, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(t, this, 6);
        formCard.addView(t);
        formCard.addView(formLabel("Code"));
        codeInput = new EditText(this);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        styleInput(codeInput);
        formCard.addView(codeInput);
        msgView = UiKit.text(this, "", 13, UiKit.WARN, UiKit.regular());
        msgView.setVisibility(View.GONE);
        UiKit.spaceAbove(msgView, this, 8);
        formCard.addView(msgView);
        Button verify = formButton("Verify and sign in", new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { doLogin2fa(); }
        });
        UiKit.spaceAbove(verify, this, 10);
        formCard.addView(verify);
        TextView back = UiKit.text(this, "Back to sign in", 13, UiKit.ACCENT, UiKit.medium());
        UiKit.spaceAbove(back, this, 12);
        back.setOnClickListener(new android.view.View.OnClickListener() {
            // Clearing the challenge stops a stale one from being sent, then the sign-in form is
            // rebuilt.
            public void onClick(android.view.View v) { pendingChallenge = null; showLogin = true; renderForm(); }
        });
        formCard.addView(back);
    }

    private void doLogin2fa() {
        // Does nothing without a pending challenge or while a request is running.
        if (busy || pendingChallenge == null) return;
        // The challenge is copied into a final so the worker uses the one current at submit time.
        final String challenge = pendingChallenge;
        final String code = codeInput != null ? codeInput.getText().toString().trim() : "";
        // An empty code is rejected locally without a request.
        if (code.length() == 0) { setMsg("Enter the code from your email."); return; }
        final SharedPreferences prefs = prefs();
        final String nodeId = prefs.getString("node_id", null);
        final String nodeToken = prefs.getString("token", null);
        final String base = coordinatorBase();
        setBusy(true);
        setMsg("");
        exec.execute(new Runnable() { public void run() {
            try {
                // On success the steps match doLogin after its code check: store the session,
                // adopt or bind the node, refresh the balance and go to welcome.
                AccountClient.Session s = AccountClient.login2fa(base, challenge, code);
                // Cleared only on success; a wrong code keeps the challenge so the user can try
                // again.
                pendingChallenge = null;
                storeSession(s);
                if (s.node != null && s.node.nodeId != null) {
                    SharedPreferences.Editor ed = prefs.edit()
                            .putString("node_id", s.node.nodeId)
                            .putString("token", s.node.token)
                            .putLong("srv_jobs", s.node.jobsDone);
                    if (s.node.name != null && s.node.name.length() > 0)
                        ed.putString("node_name", s.node.name);
                    ed.apply();
                } else if (nodeId != null && nodeToken != null) {
                    try {
                        AccountClient.attach(base, s.sessionToken, nodeId, nodeToken);
                    } catch (AccountClient.AccountError e) {
                        leaveNote("Logged in \u2014 but binding this device's node failed: " + e.getMessage());
                    }
                }
                AccountBalance.refresh(prefs);
                runOnUiThread(new Runnable() { public void run() {
                    if (destroyed) return;
                    goWelcome(false);
                }});
            } catch (final AccountClient.AccountError e) {
                runOnUiThread(new Runnable() { public void run() {
                    setBusy(false);
                    setMsg(e.getMessage());
                }});
            }
        }});
    }

    @Override
    protected void onDestroy() {
        // The flag is set first so callbacks queued to the UI thread skip navigation; shutdown()
        // rejects new tasks but lets a running one finish.
        destroyed = true;
        exec.shutdown();
        super.onDestroy();
    }
}
