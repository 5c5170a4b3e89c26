/*
 * The launcher shell: a row of tab buttons, one per ShellNav label, above a scrolling column whose
 * content is rebuilt for the chosen tab. Overview starts and stops NodeService and follows the
 * node_active key the service writes; Pool fetches the coordinator's totals; Device edits the
 * contribution limits PhoneTypeActivity first wrote, lists the adapters held and sends the current
 * one over Wi-Fi Direct; Account holds the balance, e-mail, two-factor, sign-out and Dome wallet
 * cards. Network work runs on one background thread and each result is posted back to the UI
 * thread, where the destroyed flag stops it from touching a closed screen.
 */
package com.zalralix.node;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalralix.node.p2p.AdapterMeta;
import com.zalralix.node.p2p.AdapterStore;
import com.zalralix.node.p2p.P2pClient;
import com.zalralix.node.p2p.TransferProtocol;
import com.zalralix.node.p2p.WifiP2pConnector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The launcher: the shell with one tab per ShellNav label. Signed out, it opens LoginActivity. */
public class HomeActivity extends Activity {

    /** One worker thread: requests run one at a time, in the order they were asked for. */
    private final ExecutorService exec = Executors.newSingleThreadExecutor();
    /** Set in onDestroy; posted results check it before touching views. */
    private boolean destroyed = false;
    /**
     * Stays false until the first onResume ends, so the onResume that follows onCreate skips a
     * second render; selectTab has already drawn the tab by then.
     */
    private boolean resumedOnce = false;

    /**
     * Index into ShellNav's tabs. onSaveInstanceState stores it under "tab", and onCreate reads it
     * back through ShellNav.clampTab, as selectTab also does.
     */
    private int tab = ShellNav.OVERVIEW;
    /**
     * Indexed like tab, one button per ShellNav label. selectTab recolours every button so that
     * only the chosen one uses the primary background.
     */
    private Button[] tabButtons;
    /** Only this column's children change between tabs; the title, note and tab row stay. */
    private LinearLayout content;

    /** Kept in a field: SharedPreferences holds its listeners weakly. */
    private SharedPreferences.OnSharedPreferenceChangeListener nodeWatch;

    // Device tab
    private String deviceNote;
    /**
     * Built on the first scan and reused for later scans. Peer buttons only exist after its
     * callback has filled peers, so a Connect tap always finds it set. onDestroy stops it if it
     * exists.
     */
    private WifiP2pConnector p2p;
    /**
     * Null shows the default invitation line on the Device tab. Otherwise it holds the latest
     * scan, connect, send or error text.
     */
    private String p2pStatus;
    /**
     * Each onPeersAvailable callback replaces the whole list, and renderDevice draws one Connect
     * button per entry.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
    /**
     * Makes sure one connection sends the adapter at most once, even if onGroupReady arrives
     * again. It stays true after the send finishes, and only a new Connect tap clears it.
     */
    private boolean p2pSending = false;
    /**
     * onRequestPermissionsResult ignores any answer that does not carry this code.
     */
    private static final int REQUEST_NEARBY = 1;
    /**
     * Used both when the permission is refused and when the connector reports reason -2.
     */
    private static final String NEARBY_NEEDED = "Wi-Fi Direct needs the nearby-devices permission.";

    // Account tab: each card is rebuilt on its own, so typing in one survives an answer in another.
    private LinearLayout balanceCard, emailCard, walletCard, moveCard, feeCard;
    /**
     * A null note means the card shows no warning line. Each note is set by a posted result just
     * before its card is redrawn.
     */
    private String balanceNote, emailNote, walletNote, moveNote, feeNote;
    /**
     * When true, renderWalletCard puts the decoded private key on screen.
     */
    private boolean showKey = false;
    /** The Dome's balance from the last check; -1 = not checked yet. */
    private long walletUnits = -1;
    /**
     * renderMoveCard and renderFeeCard build new inputs on every redraw, so typed text is kept
     * here. The move fields are captured only by Review move, and the fee address only by Set fee
     * Dome.
     */
    private String moveToText = "", moveAmountText = "", feeAddrText = "";
    /** Set once the fee line is on screen and the move waits for "Confirm move"; -1 = none. */
    private long pendingMoveUnits = -1;
    /**
     * The address paired with pendingMoveUnits at review time. confirmMove sends to this value,
     * not to whatever the input holds now.
     */
    private String pendingMoveTo;
    /**
     * The result of the last successful move; when set, the move card adds gross, fee, net and
     * remaining rows. A new review clears it, and a failed move sets it to null.
     */
    private WalletClient.MoveResult lastMove;

    /**
     * Every tab, listener and background task reads and writes this one "osm_node" file. Android
     * returns the same instance for the same name within a process.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("osm_node", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session token the shell is never built. LoginActivity opens, this screen
        // finishes, and the return leaves content, tabButtons and nodeWatch null. onDestroy's null
        // check on nodeWatch covers this path.
        if (prefs().getString("session_token", null) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Held as a final local so the listener created below can use it.
        final SharedPreferences prefs = prefs();
        // The Settings switch: start the node unless its heartbeat says it already runs.
        boolean running = WidgetState.nodeActiveFromStore(
                prefs.getBoolean(WidgetState.KEY_NODE_ACTIVE, false),
                prefs.getLong(WidgetState.KEY_NODE_TICK_AT, 0L), System.currentTimeMillis());
        // The second argument is always true on this path, because a missing token has already
        // returned above. NodeService is started only when autoStartNode answers true.
        if (WidgetState.autoStartNode(prefs.getBoolean(WidgetState.KEY_START_ON_STARTUP, false),
                prefs.getString("session_token", null) != null, running)) {
            startService(new Intent(this, NodeService.class));
        }
        // The Bundle is non-null only when the screen is being recreated, for example after a
        // rotation. A first launch keeps the Overview default.
        if (savedInstanceState != null) {
            tab = ShellNav.clampTab(savedInstanceState.getInt("tab", ShellNav.OVERVIEW));
        }

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(UiKit.BG);
        // 20dp padding at the sides, 24dp at the top and 32dp at the bottom, so the last card
        // clears the bottom edge.
        int pad = UiKit.dp(this, 20);
        col.setPadding(pad, UiKit.dp(this, 24), pad, UiKit.dp(this, 32));
        col.addView(UiKit.text(this, "FreeDome AI", 24, UiKit.TEXT, UiKit.medium()));

        // LoginActivity's note about a partly finished setup is shown once, then forgotten.
        String note = prefs.getString(LoginActivity.PREF_NOTE, null);
        // An empty note counts as absent.
        if (note != null && note.length() > 0) {
            TextView nv = UiKit.text(this, note, 13, UiKit.WARN, UiKit.regular());
            UiKit.spaceAbove(nv, this, 8);
            col.addView(nv);
            // Removed as soon as it is drawn, so a recreated screen reads null and shows the note
            // no more.
            prefs.edit().remove(LoginActivity.PREF_NOTE).apply();
        }

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        UiKit.spaceAbove(row, this, 16);
        // The array is sized from ShellNav.tabCount(), and the loop asks ShellNav.label(i) for
        // each button's text.
        tabButtons = new Button[ShellNav.tabCount()];
        for (int i = 0; i < tabButtons.length; i++) {
            // Copied into a final local because the anonymous listener must capture the index of
            // its own button, not the changing loop variable.
            final int index = i;
            Button b = button(ShellNav.label(i), new View.OnClickListener() {
                public void onClick(View v) { selectTab(index); }
            });
            // Zero width with weight 1 splits the row evenly among the buttons, at 40dp tall. Each
            // button after the first gets a 6dp gap on its left.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiKit.dp(this, 40), 1f);
            if (i > 0) lp.leftMargin = UiKit.dp(this, 6);
            b.setLayoutParams(lp);
            b.setTextSize(12);
            b.setPadding(0, 0, 0, 0);
            // TextView's minimum width and View's minimum width are separate limits. Both are
            // cleared so a narrow share of the row is not widened by the Button defaults.
            b.setMinWidth(0);
            b.setMinimumWidth(0);
            tabButtons[i] = b;
            row.addView(b);
        }
        col.addView(row);

        // renderTab empties only this column; everything added to col before it stays in place
        // across tabs.
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        col.addView(content);

        // The whole column scrolls, title and tab row included, so long tabs such as Account fit
        // on small screens.
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.BG);
        scroll.addView(col);
        setContentView(scroll);

        // NodeService flips node_active when it starts and stops; the Overview follows it.
        nodeWatch = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Called for every key written to the file. Only node_active matters, and only the
            // Overview redraws; other tabs show the new state the next time Overview is drawn.
            public void onSharedPreferenceChanged(SharedPreferences p, String key) {
                if (destroyed || !WidgetState.KEY_NODE_ACTIVE.equals(key)) return;
                if (tab == ShellNav.OVERVIEW) renderTab();
            }
        };
        // Registered before the first render, so a node_active change during setup is not missed.
        prefs.registerOnSharedPreferenceChangeListener(nodeWatch);
        // Draws the first tab, the restored one or Overview. It also starts a balance refresh when
        // that tab is Account.
        selectTab(tab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from another screen, the node may have started or stopped meanwhile.
        if (resumedOnce && content != null && tab == ShellNav.OVERVIEW) renderTab();
        // Set after the check, so only returns from other screens redraw the Overview.
        resumedOnce = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back by onCreate on recreation.
        out.putInt("tab", tab);
    }

    @Override
    protected void onDestroy() {
        // Set first, so any result posted to the UI thread after this point returns without
        // touching views.
        destroyed = true;
        // Null when onCreate sent the user to LoginActivity before registering.
        if (nodeWatch != null) prefs().unregisterOnSharedPreferenceChangeListener(nodeWatch);
        if (p2p != null) p2p.stop();
        // Tasks already queued still run, but new ones are refused. Their posted UI work is
        // dropped by the destroyed check.
        exec.shutdown();
        super.onDestroy();
    }

    private void selectTab(int index) {
        // Clamped again because the Bundle path and the button path both feed this method.
        tab = ShellNav.clampTab(index);
        for (int i = 0; i < tabButtons.length; i++) {
            boolean on = i == tab;
            tabButtons[i].setBackground(on ? UiKit.primaryBg(this) : plainBg());
            tabButtons[i].setTextColor(on ? UiKit.ACCENT_TEXT : UiKit.TEXT);
        }
        renderTab();
        // Runs after renderTab, because the posted result needs the balanceCard that renderAccount
        // has just created.
        if (tab == ShellNav.ACCOUNT) refreshBalance();
    }

    private void renderTab() {
        // Any tab value other than Pool, Device or Account falls through to the Overview.
        content.removeAllViews();
        if (tab == ShellNav.POOL) renderPool();
        else if (tab == ShellNav.DEVICE) renderDevice();
        else if (tab == ShellNav.ACCOUNT) renderAccount();
        else renderOverview();
    }

    // ---------------------------------------------------------------- Overview

    private void renderOverview() {
        final SharedPreferences prefs = prefs();
        // The stored flag is used as written here. onCreate's start decision also weighs the
        // heartbeat time through nodeActiveFromStore.
        final boolean sharing = prefs.getBoolean(WidgetState.KEY_NODE_ACTIVE, false);
        LinearLayout card = addCard();
        GlobeView globe = new GlobeView(this);
        globe.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 200)));
        // The globe spins only while the stored flag says the node is sharing.
        globe.setSpinning(sharing);
        card.addView(globe);
        TextView line = UiKit.text(this, ShellNav.stateLine(sharing), 20, UiKit.TEXT, UiKit.medium());
        UiKit.spaceAbove(line, this, 12);
        card.addView(line);
        card.addView(dim(ShellNav.stateCopy(sharing)));
        // The click acts on the sharing value captured when the card was drawn. A card drawn as
        // sharing stops the service; otherwise it starts it.
        Button primary = primaryButton(ShellNav.primaryLabel(sharing), new View.OnClickListener() {
            public void onClick(View v) {
                // NodeService itself writes node_active; the Overview redraws when it does.
                Intent i = new Intent(HomeActivity.this, NodeService.class);
                if (sharing) stopService(i);
                else startService(i);
            }
        });
        UiKit.spaceAbove(primary, this, 14);
        card.addView(primary);

        // Built from cached values only, with no network call; each missing key shows as 0.
        LinearLayout acct = addCard();
        acct.addView(UiKit.eyebrow(this, "Your account"));
        UiKit.kvRow(this, acct, BalancePair.CREDITS_LABEL, BalancePair.creditsText(
                prefs.getLong(AccountBalance.KEY_CREDITS_UNITS, 0L)));
        UiKit.kvRow(this, acct, BalancePair.TOKENS_LABEL, BalancePair.tokensText(
                prefs.getLong("account_token_allowance", 0L)));
        // US grouping: 12345 jobs show as "12,345".
        UiKit.kvRow(this, acct, "Jobs done",
                String.format(Locale.US, "%,d", prefs.getLong("srv_jobs", 0L)));

        // The Models and Settings buttons go straight into content below the cards, not inside a
        // card.
        Button models = button("Models and chat", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, HostedModelsActivity.class));
            }
        });
        UiKit.spaceAbove(models, this, 12);
        content.addView(models);
        Button settings = button("Settings", new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
            }
        });
        UiKit.spaceAbove(settings, this, 8);
        content.addView(settings);
    }

    // ---------------------------------------------------------------- Pool

    private void renderPool() {
        // The card appears at once with a loading line. The fetch then runs on the worker thread,
        // behind any queued task, and its result rebuilds this same card.
        final LinearLayout card = addCard();
        card.addView(UiKit.eyebrow(this, "Pool totals"));
        card.addView(dim("Loading the pool's totals\u2026"));
        // Read on the UI thread before the task is queued.
        final String base = NodeService.coordinatorBase(prefs());
        exec.execute(new Runnable() { public void run() {
            PoolTotals t;
            try {
                // Any exception from the request or the parse, including httpGet's non-2xx
                // IOException, leaves totals null. A null from parse also ends on the unavailable
                // line.
                t = PoolTotals.parse(httpGet(base + "/pool/totals"));
            } catch (Exception e) {
                t = null;
            }
            final PoolTotals totals = t;
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed) return;
                // Cleared completely, then the eyebrow is added again, so the loading line is
                // replaced rather than appended.
                card.removeAllViews();
                card.addView(UiKit.eyebrow(HomeActivity.this, "Pool totals"));
                if (totals == null) {
                    card.addView(dim(PoolTotals.unavailableLine()));
                } else {
                    UiKit.kvRow(HomeActivity.this, card, "Nodes online", totals.nodesValue());
                    UiKit.kvRow(HomeActivity.this, card, totals.cpuLabel(), totals.cpuValue());
                    UiKit.kvRow(HomeActivity.this, card, totals.ramLabel(), totals.ramValue());
                    UiKit.kvRow(HomeActivity.this, card, totals.gpuLabel(), totals.gpuValue());
                    UiKit.kvRow(HomeActivity.this, card, "Disk pledged", totals.diskValue());
                    UiKit.kvRow(HomeActivity.this, card, "Free pledged disk", totals.freeDiskValue());
                }
                Button again = button("Refresh totals", new View.OnClickListener() {
                    // Only acts while Pool is still the shown tab. renderTab then builds a new
                    // card and queues a fresh fetch.
                    public void onClick(View v) { if (tab == ShellNav.POOL) renderTab(); }
                });
                UiKit.spaceAbove(again, HomeActivity.this, 12);
                card.addView(again);
            }});
        }});
    }

    /**
     * Sends no session token. Waits 15 s to connect and 20 s per read. Any status whose hundreds
     * digit is not 2 throws; for example 503 / 100 = 5 throws "HTTP 503", while 204 passes. The
     * connection is disconnected in the finally block whether the read succeeds or fails.
     */
    private static String httpGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "FreeDomeAI-Android");
            int code = c.getResponseCode();
            if (code / 100 != 2) throw new IOException("HTTP " + code);
            return AccountClient.readAll(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }

    // ---------------------------------------------------------------- Device

    private void renderDevice() {
        // The fields are filled from prefs on every render, so after Save they show the stored
        // values, clamped, rather than what was typed.
        final SharedPreferences prefs = prefs();
        LinearLayout card = addCard();
        card.addView(UiKit.eyebrow(this, "This phone"));
        // Only "spare" and "daily" have labels; any other stored value, or none, shows "Not chosen
        // yet".
        String type = prefs.getString("phone_type", null);
        UiKit.kvRow(this, card, "Phone type", "spare".equals(type) ? "Spare phone"
                : "daily".equals(type) ? "Phone I use every day" : "Not chosen yet");
        // Keys and types as PhoneTypeActivity writes them; unset shares fall back to its preset.
        int preset = NodePreset.pctForType(type);
        // Each share shows its stored value or, when unset, the preset for the phone type. The
        // disk pledge defaults to 0 GB.
        final EditText cpu = field(card, "CPU share (%)",
                String.valueOf(prefs.getInt("training_power_pct", preset)), InputType.TYPE_CLASS_NUMBER);
        final EditText ram = field(card, "RAM share (%)",
                String.valueOf(prefs.getInt("contribution_ram_pct", preset)), InputType.TYPE_CLASS_NUMBER);
        final EditText gpu = field(card, "GPU share (%)",
                String.valueOf(prefs.getInt("contribution_gpu_pct", preset)), InputType.TYPE_CLASS_NUMBER);
        final EditText disk = field(card, "Disk pledge (GB)",
                gbText(prefs.getFloat("contribution_disk_gb", 0f)),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Holds the result of the last Save until the next Save or until the screen closes.
        addNote(card, deviceNote);
        Button save = primaryButton("Save limits", new View.OnClickListener() {
            public void onClick(View v) {
                int c, r, g;
                double d;
                // All four fields are parsed before anything is written, so one bad entry saves
                // nothing. pct trims and clamps: "150" becomes 100 and "-5" becomes 0. Empty or
                // non-integer text throws; the disk value goes through parseDouble and then
                // Contribution.clampDiskGb.
                try {
                    c = pct(cpu);
                    r = pct(ram);
                    g = pct(gpu);
                    d = Contribution.clampDiskGb(Double.parseDouble(disk.getText().toString().trim()));
                } catch (NumberFormatException e) {
                    deviceNote = "Enter whole numbers from 0 to 100 for the shares and a number of GB for the disk.";
                    renderTab();
                    return;
                }
                // All four limits go out in one apply. The disk pledge is narrowed to float to
                // match the key's stored type.
                prefs.edit()
                        .putInt("training_power_pct", c)
                        .putInt("contribution_ram_pct", r)
                        .putInt("contribution_gpu_pct", g)
                        .putFloat("contribution_disk_gb", (float) d)
                        .apply();
                deviceNote = "Saved \u2014 the node uses these limits from its next heartbeat.";
                // Re-rendering reads the limits back from prefs, so a typed 150 reappears as 100.
                renderTab();
            }
        });
        UiKit.spaceAbove(save, this, 12);
        card.addView(save);

        LinearLayout held = addCard();
        held.addView(UiKit.eyebrow(this, "Adapters held"));
        // The list and the current hash come from the same store; the current adapter is drawn in
        // the accent colour with a dot and "(current)".
        AdapterStore store = new ModelStore(this).adapters();
        List<AdapterMeta> list = store.list();
        String current = store.currentHash();
        if (list.isEmpty()) held.addView(dim("No adapters held yet."));
        for (AdapterMeta m : list) {
            // Falls back to the adapter id when the file name is null or empty.
            String name = m.fileName != null && m.fileName.length() > 0 ? m.fileName : m.adapterId();
            // When currentHash returns null, no row matches, so no row is marked current.
            boolean cur = m.hash.equals(current);
            TextView t = UiKit.text(this, (cur ? "\u25CF " : "") + name + " \u00b7 v" + m.version
                    + " \u00b7 " + UpdateCheck.sizeLabel(m.size) + (cur ? " (current)" : ""),
                    14, cur ? UiKit.ACCENT : UiKit.TEXT, UiKit.regular());
            UiKit.spaceAbove(t, this, 8);
            held.addView(t);
        }

        LinearLayout direct = addCard();
        direct.addView(UiKit.eyebrow(this, "Wi-Fi Direct"));
        direct.addView(dim(p2pStatus != null ? p2pStatus
                : "Find a nearby phone running FreeDome and send it this node's current adapter."));
        Button scan = button("Scan for nearby phones", new View.OnClickListener() {
            public void onClick(View v) {
                // A scan needs NEARBY_WIFI_DEVICES from Android 13, ACCESS_FINE_LOCATION below it.
                String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES
                        : Manifest.permission.ACCESS_FINE_LOCATION;
                // A granted permission scans at once; otherwise the system dialog's answer arrives
                // in onRequestPermissionsResult.
                if (checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) startScan();
                else requestPermissions(new String[] { perm }, REQUEST_NEARBY);
            }
        });
        UiKit.spaceAbove(scan, this, 12);
        direct.addView(scan);
        for (final WifiP2pDevice d : peers) {
            // The device name is preferred; an empty or null name falls back to the hardware
            // address.
            String label = d.deviceName != null && d.deviceName.length() > 0 ? d.deviceName : d.deviceAddress;
            Button b = button("Connect to " + label, new View.OnClickListener() {
                public void onClick(View v) {
                    // Cleared so the group that forms from this connection may send the adapter
                    // once.
                    p2pSending = false;
                    p2pStatus = "Connecting to " + d.deviceAddress + "\u2026";
                    // The result does not come back here; it arrives later through onGroupReady or
                    // onError on the connector's callback.
                    p2p.connect(d.deviceAddress);
                    if (tab == ShellNav.DEVICE) renderTab();
                }
            });
            UiKit.spaceAbove(b, this, 8);
            direct.addView(b);
        }
    }

    /** Three decimals at most, without trailing zeros: 12.5 gives "12.5", 3.0 gives "3". */
    private static String gbText(float gb) {
        // Locale.US keeps the decimal point a '.', which the final strip depends on; a comma
        // locale would leave "3,". %.3f rounds away any fourth decimal, and 0 becomes "0.000",
        // then "0.", then "0".
        String s = String.format(Locale.US, "%.3f", gb);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    private static int pct(EditText e) {
        // Surrounding spaces are allowed: " 75 " gives 75. Empty or non-integer text throws
        // NumberFormatException, which the Save handler turns into a note.
        int v = Integer.parseInt(e.getText().toString().trim());
        return Math.max(0, Math.min(100, v));
    }

    private void startScan() {
        // The connector and its callback are created once. Later scans reuse them, calling start
        // and discoverPeers again.
        if (p2p == null) {
            p2p = new WifiP2pConnector(this, new WifiP2pConnector.Callback() {
                public void onPeersAvailable(List<WifiP2pDevice> found) {
                    // Each callback checks destroyed first, because the connector can still report
                    // after the screen has closed.
                    if (destroyed) return;
                    peers = found;
                    p2pStatus = found.isEmpty() ? "No phones found nearby yet."
                            : "Tap a phone to connect and send it the current adapter.";
                    if (tab == ShellNav.DEVICE) renderTab();
                }
                // The group owner only shows a status line and waits for the other phone. A
                // non-owner sends to the owner's address, but only once per Connect tap, guarded
                // by p2pSending.
                public void onGroupReady(boolean isGroupOwner, InetAddress owner) {
                    if (destroyed) return;
                    if (isGroupOwner) {
                        p2pStatus = "Connected as the group owner \u2014 the other phone sends to this one.";
                    } else if (!p2pSending) {
                        p2pSending = true;
                        sendCurrentAdapter(owner.getHostAddress());
                    }
                    if (tab == ShellNav.DEVICE) renderTab();
                }
                public void onError(String action, int reason) {
                    if (destroyed) return;
                    // Reason -2 maps to the shared permission line, -1 to "not available", and any
                    // other code is shown with the failed action's name.
                    p2pStatus = reason == -2 ? NEARBY_NEEDED
                            : reason == -1 ? "Wi-Fi Direct isn't available on this phone."
                            : "Wi-Fi Direct " + action + " failed (reason " + reason + ").";
                    if (tab == ShellNav.DEVICE) renderTab();
                }
            });
        }
        // The status is set before start and discoverPeers, so the redraw after them shows it.
        p2pStatus = "Scanning for nearby phones\u2026";
        p2p.start();
        p2p.discoverPeers();
        if (tab == ShellNav.DEVICE) renderTab();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_NEARBY) return;
        // Only the first result is checked, because the request asks for a single permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            p2pStatus = NEARBY_NEEDED;
            if (tab == ShellNav.DEVICE) renderTab();
        }
    }

    private void sendCurrentAdapter(final String host) {
        // Reads the store on the UI thread, so a missing current adapter is reported without
        // queuing any work.
        final AdapterStore store = new ModelStore(this).adapters();
        final String hash = store.currentHash();
        if (hash == null) {
            p2pStatus = "Connected, but this node has no current adapter to send.";
            // No redraw here; onGroupReady redraws right after this method returns.
            return;
        }
        String id = prefs().getString("node_id", null);
        // A missing or empty node id is sent as "local".
        final String nodeId = id != null && id.length() > 0 ? id : "local";
        p2pStatus = "Sending the current adapter to " + host + "\u2026";
        // Queued on the single worker, so the transfer waits behind any pending balance, wallet or
        // pool request.
        exec.execute(new Runnable() { public void run() {
            final P2pClient.Result r = new P2pClient().send(store, hash, host,
                    TransferProtocol.DEFAULT_PORT, nodeId);
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed) return;
                // Only SENT_OK and ALREADY_HAVE have their own lines; every other status shows the
                // result's string form after "Sending failed:".
                p2pStatus = r.status == P2pClient.Status.SENT_OK ? "Adapter sent \u2014 the other phone verified it."
                        : r.status == P2pClient.Status.ALREADY_HAVE ? "The other phone already has this adapter."
                        : "Sending failed: " + r;
                if (tab == ShellNav.DEVICE) renderTab();
            }});
        }});
    }

    // ---------------------------------------------------------------- Account

    private void renderAccount() {
        showKey = false; // opening the tab again does not count as asking for the key
        // The five cards are added in a fixed order, with Sign out below them. Each render method
        // clears and refills only its own card, so a later redraw keeps that position.
        balanceCard = addCard();
        emailCard = addCard();
        walletCard = addCard();
        moveCard = addCard();
        feeCard = addCard();
        renderBalanceCard();
        renderEmailCard();
        renderWalletCard();
        renderMoveCard();
        renderFeeCard();
        Button out = button("Sign out", new View.OnClickListener() {
            public void onClick(View v) { signOut(); }
        });
        UiKit.spaceAbove(out, this, 16);
        content.addView(out);
    }

    private String base() {
        // Read fresh on each call, so a coordinator address changed in Settings applies to the
        // next request.
        return NodeService.coordinatorBase(prefs());
    }

    private String session() {
        // Null once signOut has removed the token.
        return prefs().getString("session_token", null);
    }

    private void renderBalanceCard() {
        SharedPreferences prefs = prefs();
        balanceCard.removeAllViews();
        balanceCard.addView(UiKit.eyebrow(this, "Balance"));
        // Shows "?" when no username is stored.
        balanceCard.addView(dim("Signed in as " + prefs.getString("account_username", "?")));
        UiKit.kvRow(this, balanceCard, BalancePair.CREDITS_LABEL,
                BalancePair.creditsText(prefs.getLong(AccountBalance.KEY_CREDITS_UNITS, 0L)));
        UiKit.kvRow(this, balanceCard, BalancePair.TOKENS_LABEL,
                BalancePair.tokensText(prefs.getLong("account_token_allowance", 0L)));
        addNote(balanceCard, balanceNote);
        Button b = button("Refresh balance", new View.OnClickListener() {
            public void onClick(View v) { refreshBalance(); }
        });
        UiKit.spaceAbove(b, this, 12);
        balanceCard.addView(b);
    }

    /**
     * The request runs on the worker thread. The redraw then reads the balance from prefs again,
     * and only a successful refresh asks the widget to update.
     */
    private void refreshBalance() {
        final SharedPreferences prefs = prefs();
        exec.execute(new Runnable() { public void run() {
            final boolean ok = AccountBalance.refresh(prefs);
            if (ok) FreeDomeWidget.requestUpdate(HomeActivity.this);
            runOnUiThread(new Runnable() { public void run() {
                // balanceCard is null when the Account tab has never been built.
                if (destroyed || balanceCard == null) return;
                // Success clears any earlier warning; failure keeps the old figures and adds a
                // note.
                balanceNote = ok ? null : "Couldn't refresh the balance \u2014 showing the last known.";
                renderBalanceCard();
            }});
        }});
    }

    private void renderEmailCard() {
        SharedPreferences prefs = prefs();
        // The card state comes from the keys stored at sign-in or by the last emailCall; the
        // verified and two-factor flags default to false.
        final String email = prefs.getString("account_email", null);
        boolean verified = prefs.getBoolean("account_email_verified", false);
        final boolean twoFactor = prefs.getBoolean("account_two_factor_enabled", false);
        emailCard.removeAllViews();
        emailCard.addView(UiKit.eyebrow(this, "E-mail"));
        emailCard.addView(dim(email == null ? "No e-mail on this account."
                : email + (verified ? " \u2014 verified" : " \u2014 not verified yet")));
        final EditText addr = field(emailCard, "E-mail address",
                email == null ? "" : email,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button save = button("Save e-mail", new View.OnClickListener() {
            public void onClick(View v) {
                // An empty address asks the coordinator to clear it.
                final String typed = addr.getText().toString().trim();
                // The request and done both run on the worker thread. The card is redrawn on the
                // UI thread with the line done returns.
                emailCall(new EmailCall() {
                    AccountClient.EmailState call() throws AccountClient.AccountError {
                        return AccountClient.setEmail(base(), session(), typed);
                    }
                    String done(AccountClient.EmailState st) {
                        // A null or empty e-mail in the answer means the coordinator has cleared
                        // it.
                        if (st.email == null || st.email.length() == 0) return "E-mail removed.";
                        return st.codeSent ? "We sent a code to " + st.email + " \u2014 enter it below."
                                : "E-mail saved.";
                    }
                });
            }
        });
        UiKit.spaceAbove(save, this, 10);
        emailCard.addView(save);
        emailCard.addView(dim("Leave the address empty and save to remove it."));
        // Verify and Resend appear only when an address is stored and not yet verified; verifying
        // hides them on the next redraw.
        if (email != null && !verified) {
            final EditText code = field(emailCard, "Code from the e-mail", "",
                    InputType.TYPE_CLASS_NUMBER);
            Button verify = button("Verify e-mail", new View.OnClickListener() {
                public void onClick(View v) {
                    final String c = code.getText().toString().trim();
                    // An empty code is caught here without any request.
                    if (c.length() == 0) {
                        emailNote = "Enter the code from your email.";
                        renderEmailCard();
                        return;
                    }
                    emailCall(new EmailCall() {
                        AccountClient.EmailState call() throws AccountClient.AccountError {
                            return AccountClient.verifyEmail(base(), session(), c);
                        }
                        String done(AccountClient.EmailState st) {
                            // Either flag in the answer counts as verified.
                            return st.emailVerified || st.verified ? "E-mail verified."
                                    : "That code didn't verify the e-mail.";
                        }
                    });
                }
            });
            UiKit.spaceAbove(verify, this, 10);
            emailCard.addView(verify);
            Button resend = button("Resend code", new View.OnClickListener() {
                public void onClick(View v) {
                    emailCall(new EmailCall() {
                        AccountClient.EmailState call() throws AccountClient.AccountError {
                            return AccountClient.resendCode(base(), session());
                        }
                        String done(AccountClient.EmailState st) {
                            // The message names the address captured when the card was drawn, not
                            // the one in the answer.
                            return st.codeSent ? "A new code is on its way to " + email + "."
                                    : "No code was sent.";
                        }
                    });
                }
            });
            UiKit.spaceAbove(resend, this, 8);
            emailCard.addView(resend);
        }
        TextView tf = UiKit.text(this, "Two-factor sign-in: " + (twoFactor ? "on" : "off"),
                14, UiKit.TEXT, UiKit.regular());
        UiKit.spaceAbove(tf, this, 16);
        emailCard.addView(tf);
        // The click asks for the opposite of the state read when the card was drawn.
        Button toggle = button(twoFactor ? "Turn two-factor off" : "Turn two-factor on",
                new View.OnClickListener() {
            public void onClick(View v) {
                emailCall(new EmailCall() {
                    AccountClient.EmailState call() throws AccountClient.AccountError {
                        return AccountClient.setTwoFactor(base(), session(), !twoFactor);
                    }
                    String done(AccountClient.EmailState st) {
                        return st.twoFactorEnabled ? "Two-factor sign-in is on: each sign-in asks for an e-mailed code."
                                : "Two-factor sign-in is off.";
                    }
                });
            }
        });
        UiKit.spaceAbove(toggle, this, 8);
        emailCard.addView(toggle);
        // The note from the last request sits at the bottom, under the two-factor toggle.
        addNote(emailCard, emailNote);
    }

    /** One e-mail or two-factor request, and the line to show for its answer. */
    private abstract static class EmailCall {
        /**
         * Called on the worker thread and may block. An AccountError becomes the card's note, and
         * prefs stay unchanged.
         */
        abstract AccountClient.EmailState call() throws AccountClient.AccountError;
        /**
         * Also runs on the worker thread, so it may only build text and must not touch views.
         */
        abstract String done(AccountClient.EmailState st);
    }

    /**
     * On success the answer's e-mail, verified and two-factor flags are written to prefs before
     * the line is built. The UI-side redraw then rebuilds the card from those keys.
     */
    private void emailCall(final EmailCall c) {
        final SharedPreferences prefs = prefs();
        exec.execute(new Runnable() { public void run() {
            String line;
            try {
                AccountClient.EmailState st = c.call();
                // The stored account keys follow every answer, as LoginActivity.storeSession wrote them.
                SharedPreferences.Editor ed = prefs.edit();
                // A null or empty address removes the key, so the redraw shows "No e-mail on this
                // account".
                if (st.email != null && st.email.length() > 0) ed.putString("account_email", st.email);
                else ed.remove("account_email");
                ed.putBoolean("account_email_verified", st.emailVerified);
                ed.putBoolean("account_two_factor_enabled", st.twoFactorEnabled);
                ed.apply();
                line = c.done(st);
            } catch (AccountClient.AccountError e) {
                line = e.getMessage();
            }
            final String shown = line;
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed || emailCard == null) return;
                emailNote = shown;
                renderEmailCard();
            }});
        }});
    }

    /**
     * Base and token are read on the UI thread before the work is queued. Whatever logout returns
     * is not used; the keys are removed either way.
     */
    private void signOut() {
        final SharedPreferences prefs = prefs();
        final String base = base();
        final String token = session();
        exec.execute(new Runnable() { public void run() {
            AccountClient.logout(base, token);
            // Every key storeSession writes, and the cached balance of the account.
            prefs.edit().remove("session_token").remove("account_id").remove("account_username")
                    .remove("account_invite_code").remove("account_token_allowance")
                    .remove("account_wallet_address").remove("account_email")
                    .remove("account_email_verified").remove("account_two_factor_enabled")
                    .remove(AccountBalance.KEY_CREDITS_UNITS).remove(AccountBalance.KEY_CREDITS)
                    .commit();
            FreeDomeWidget.requestUpdate(HomeActivity.this);
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed) return;
                // LoginActivity takes over and this shell finishes, so the shell's state is not
                // kept.
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                finish();
            }});
        }});
    }

    private void renderWalletCard() {
        // Draws one of two forms. Without a stored address it shows only the create button and
        // note. With one, it shows the address, the link state, the balance and the key toggle.
        walletCard.removeAllViews();
        walletCard.addView(UiKit.eyebrow(this, "Dome wallet"));
        final String address = WalletStore.address(this);
        if (address == null) {
            walletCard.addView(dim("No Dome wallet on this phone yet. Creating one makes a private key only this phone holds."));
            Button create = primaryButton("Create wallet", new View.OnClickListener() {
                public void onClick(View v) {
                    exec.execute(new Runnable() { public void run() {
                        // A non-null result counts as created. The redraw then finds the address
                        // and shows the full form.
                        final byte[] d = WalletStore.create(HomeActivity.this);
                        walletPosted(d != null ? "Wallet created." : "Couldn't create the wallet.");
                    }});
                }
            });
            UiKit.spaceAbove(create, this, 12);
            walletCard.addView(create);
            addNote(walletCard, walletNote);
            return;
        }
        TextView label = UiKit.text(this, "Your Dome address", 13, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(label, this, 10);
        walletCard.addView(label);
        TextView addrView = UiKit.text(this, address, 13, UiKit.TEXT, UiKit.regular());
        addrView.setTextIsSelectable(true);
        walletCard.addView(addrView);
        String linked = prefs().getString("account_wallet_address", null);
        // Compared with the address the account last linked. Any mismatch, including no link at
        // all, offers the Link button.
        if (address.equals(linked)) {
            walletCard.addView(dim("Linked to your account."));
        } else {
            if (linked != null) walletCard.addView(dim("Your account is linked to another Dome: " + linked));
            Button link = button("Link to my account", new View.OnClickListener() {
                public void onClick(View v) {
                    final String base = base();
                    final String token = session();
                    exec.execute(new Runnable() { public void run() {
                        try {
                            // The coordinator's form of the address is stored, and the next redraw
                            // compares the local address against it.
                            String canon = WalletClient.linkWallet(base, token, address);
                            prefs().edit().putString("account_wallet_address", canon).apply();
                            walletPosted("Linked \u2014 this Dome can now receive credits.");
                        } catch (WalletClient.WalletError e) {
                            // WalletError shows the server's text when present; any other
                            // exception is reported as the coordinator being unreachable.
                            walletPosted(walletErrorLine(e));
                        } catch (Exception e) {
                            walletPosted("Could not reach the coordinator: " + e.getMessage());
                        }
                    }});
                }
            });
            UiKit.spaceAbove(link, this, 10);
            walletCard.addView(link);
        }
        UiKit.kvRow(this, walletCard, "Wallet balance",
                walletUnits < 0 ? "\u2014" : WalletMath.formatUnits(walletUnits) + " credits");
        Button check = button("Check wallet balance", new View.OnClickListener() {
            public void onClick(View v) {
                final String base = base();
                exec.execute(new Runnable() { public void run() {
                    try {
                        // The result is stored and then redrawn; passing a null note clears any
                        // earlier warning.
                        walletUnits = WalletClient.walletBalanceUnits(base, address);
                        walletPosted(null);
                    } catch (WalletClient.WalletError e) {
                        walletPosted(walletErrorLine(e));
                    } catch (Exception e) {
                        walletPosted("Could not reach the coordinator: " + e.getMessage());
                    }
                }});
            }
        });
        UiKit.spaceAbove(check, this, 10);
        walletCard.addView(check);
        // The private key is put on screen only while the user asks for it.
        Button key = button(showKey ? "Hide private key" : "Show private key", new View.OnClickListener() {
            // Redraws only the wallet card, so the inputs on the other cards keep their text.
            public void onClick(View v) { showKey = !showKey; renderWalletCard(); }
        });
        UiKit.spaceAbove(key, this, 8);
        walletCard.addView(key);
        if (showKey) {
            TextView warn = UiKit.text(this, "Anyone with this key owns this Dome. Keep it secret.",
                    13, UiKit.WARN, UiKit.regular());
            UiKit.spaceAbove(warn, this, 8);
            walletCard.addView(warn);
            // Decoded from the stored scalar on every redraw while shown, and selectable so it can
            // be copied.
            TextView k = UiKit.text(this, WalletKey.privateKeyBase64(WalletStore.loadScalar(this)),
                    13, UiKit.TEXT, UiKit.regular());
            k.setTextIsSelectable(true);
            walletCard.addView(k);
        }
        addNote(walletCard, walletNote);
    }

    /**
     * May be called from the worker thread: it posts to the UI thread, and a null note clears the
     * warning line.
     */
    private void walletPosted(final String note) {
        runOnUiThread(new Runnable() { public void run() {
            if (destroyed || walletCard == null) return;
            walletNote = note;
            renderWalletCard();
        }});
    }

    private static String walletErrorLine(WalletClient.WalletError e) {
        // An empty server text falls back to the exception's own message.
        String s = e.serverError();
        return s.length() > 0 ? s : e.getMessage();
    }

    private void renderMoveCard() {
        moveCard.removeAllViews();
        moveCard.addView(UiKit.eyebrow(this, "Move credits to a Dome"));
        // The inputs are rebuilt from the saved text on every redraw, so a review or a result
        // keeps what was typed.
        final EditText to = field(moveCard, "Dome address to receive", moveToText,
                InputType.TYPE_CLASS_TEXT);
        final EditText amount = field(moveCard, "Amount (credits)", moveAmountText,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // A positive pending amount means the review passed and moves were open: the card shows
        // the fee line with Confirm and Cancel instead of Review.
        if (pendingMoveUnits > 0) {
            TextView fee = UiKit.text(this, WalletMath.feeLine(pendingMoveUnits), 14, UiKit.ACCENT, UiKit.medium());
            UiKit.spaceAbove(fee, this, 12);
            moveCard.addView(fee);
            Button confirm = primaryButton("Confirm move", new View.OnClickListener() {
                public void onClick(View v) { confirmMove(); }
            });
            UiKit.spaceAbove(confirm, this, 10);
            moveCard.addView(confirm);
            Button cancel = button("Cancel", new View.OnClickListener() {
                // Cancelling keeps the typed address and amount, so the user can edit them and
                // review again.
                public void onClick(View v) { pendingMoveUnits = -1; moveNote = null; renderMoveCard(); }
            });
            UiKit.spaceAbove(cancel, this, 8);
            moveCard.addView(cancel);
        } else {
            Button review = button("Review move", new View.OnClickListener() {
                public void onClick(View v) {
                    // The only place the move inputs are captured. Edits made while a move is
                    // pending are not read again.
                    moveToText = to.getText().toString().trim();
                    moveAmountText = amount.getText().toString().trim();
                    reviewMove();
                }
            });
            UiKit.spaceAbove(review, this, 12);
            moveCard.addView(review);
        }
        addNote(moveCard, moveNote);
        if (lastMove != null) {
            UiKit.kvRow(this, moveCard, "Gross", WalletMath.formatUnits(lastMove.grossUnits));
            UiKit.kvRow(this, moveCard, "Fee", WalletMath.formatUnits(lastMove.feeUnits));
            UiKit.kvRow(this, moveCard, "Net (the Dome receives)", WalletMath.formatUnits(lastMove.netUnits));
            UiKit.kvRow(this, moveCard, "Credits left", WalletMath.formatUnits(lastMove.remainingUnits));
        }
    }

    private void reviewMove() {
        // Any earlier breakdown is cleared as soon as a new review starts.
        lastMove = null;
        // A negative result is treated as unreadable text and zero as a zero amount. The checks
        // run in order, amount first: "abc" gets the number line, "0" gets the above-zero line,
        // and "1.5" with a bad address gets the address line.
        final long units = WalletMath.parseCredits(moveAmountText);
        final String to = moveToText;
        if (units < 0) moveNote = "Enter the amount as a number of credits, like 1.5.";
        else if (units == 0) moveNote = "Enter an amount above zero.";
        else if (!WalletKey.isValidAddress(to)) moveNote = "That Dome address is not valid.";
        else moveNote = "Checking that Dome moves are open\u2026";
        renderMoveCard();
        // Matches the last branch above, so only a positive amount with a valid address reaches
        // the coordinator.
        if (units <= 0 || !WalletKey.isValidAddress(to)) return;
        final String base = base();
        exec.execute(new Runnable() { public void run() {
            // Moves stay refused until the chain carries the fee Dome.
            final boolean open = WalletClient.feeAnchorState(base) == WalletClient.ANCHOR_SET;
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed || moveCard == null) return;
                if (open) {
                    // The amount and address fixed at review time are what confirmMove will send.
                    pendingMoveUnits = units;
                    pendingMoveTo = to;
                    moveNote = "To " + to;
                } else {
                    // Builds the same line plainMoveError gives for status 409 with no server
                    // text.
                    moveNote = WalletMath.plainMoveError(409, null);
                }
                renderMoveCard();
            }});
        }});
    }

    private void confirmMove() {
        final long units = pendingMoveUnits;
        final String to = pendingMoveTo;
        // Cleared before the request so a second tap cannot send the move twice.
        pendingMoveUnits = -1;
        moveNote = "Moving\u2026";
        renderMoveCard();
        final SharedPreferences prefs = prefs();
        final String base = base();
        final String token = session();
        exec.execute(new Runnable() { public void run() {
            WalletClient.MoveResult r = null;
            String line;
            try {
                r = WalletClient.move(base, token, to, units);
                // The remaining balance from the answer replaces the cached credits, in both units
                // and whole credits, so the balance card redrawn below matches the move.
                prefs.edit().putLong(AccountBalance.KEY_CREDITS_UNITS, r.remainingUnits)
                        .putLong(AccountBalance.KEY_CREDITS, AccountBalance.wholeCredits(r.remainingUnits))
                        .apply();
                line = "Moved.";
            } catch (WalletClient.WalletError e) {
                String server = e.serverError();
                // The status code and the server's text, or the exception message when that is
                // empty, pick the line. A non-negative available amount is appended, for example "
                // Available: 2.5 credits.", with the figure formatted by WalletMath.
                line = WalletMath.plainMoveError(e.code, server.length() > 0 ? server : e.getMessage());
                if (e.availableUnits() >= 0) {
                    line += " Available: " + WalletMath.formatUnits(e.availableUnits()) + " credits.";
                }
            } catch (Exception e) {
                line = "Could not reach the coordinator: " + e.getMessage();
            }
            final WalletClient.MoveResult result = r;
            final String shown = line;
            runOnUiThread(new Runnable() { public void run() {
                if (destroyed || moveCard == null) return;
                // Null after any failure, which removes the breakdown rows from an earlier move.
                lastMove = result;
                moveNote = shown;
                renderMoveCard();
                // Also redrawn after a failed move, showing the cached figures.
                if (balanceCard != null) renderBalanceCard();
            }});
        }});
    }

    private void renderFeeCard() {
        feeCard.removeAllViews();
        feeCard.addView(UiKit.eyebrow(this, "Fee Dome (coordinator admin)"));
        feeCard.addView(dim("Only the coordinator's admin can set the Dome that collects the 1% move fee."));
        final EditText addr = field(feeCard, "Fee Dome address", feeAddrText, InputType.TYPE_CLASS_TEXT);
        Button set = button("Set fee Dome", new View.OnClickListener() {
            public void onClick(View v) {
                final String a = addr.getText().toString().trim();
                // Saved before the request, so the redraw that shows the answer keeps the address
                // in its input.
                feeAddrText = a;
                final String base = base();
                final String token = session();
                exec.execute(new Runnable() { public void run() {
                    String line;
                    try {
                        WalletClient.setFeeAnchor(base, token, a);
                        line = "Fee Dome set \u2014 Dome moves are open.";
                    } catch (WalletClient.WalletError e) {
                        // Any refusal from the coordinator is shown as its server text or the
                        // exception message.
                        line = walletErrorLine(e);
                    } catch (Exception e) {
                        line = "Could not reach the coordinator: " + e.getMessage();
                    }
                    final String shown = line;
                    runOnUiThread(new Runnable() { public void run() {
                        if (destroyed || feeCard == null) return;
                        feeNote = shown;
                        renderFeeCard();
                    }});
                }});
            }
        });
        UiKit.spaceAbove(set, this, 10);
        feeCard.addView(set);
        addNote(feeCard, feeNote);
    }

    // ---------------------------------------------------------------- views

    private LinearLayout addCard() {
        // Each card is appended to content with 14dp above it, so the order of addCard calls is
        // the order on screen.
        LinearLayout card = UiKit.card(this);
        UiKit.spaceAbove(card, this, 14);
        content.addView(card);
        return card;
    }

    private TextView dim(String s) {
        // Secondary text at 14sp in the dim colour, with 6dp above it.
        TextView t = UiKit.text(this, s, 14, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(t, this, 6);
        return t;
    }

    private void addNote(LinearLayout card, String note) {
        // A null or empty note adds nothing, so callers can pass their note fields as they stand.
        if (note == null || note.length() == 0) return;
        TextView t = UiKit.text(this, note, 13, UiKit.WARN, UiKit.regular());
        UiKit.spaceAbove(t, this, 8);
        card.addView(t);
    }

    /** A label above a single-line input whose hint repeats the label, so each field has a name. */
    private EditText field(LinearLayout card, String label, String value, int inputType) {
        // The label is a separate view 12dp above the input. The input is single-line and is
        // returned so the caller can read it on click.
        TextView l = UiKit.text(this, label, 13, UiKit.TEXT_DIM, UiKit.regular());
        UiKit.spaceAbove(l, this, 12);
        card.addView(l);
        EditText e = new EditText(this);
        e.setInputType(inputType);
        e.setTextColor(UiKit.TEXT);
        e.setHintTextColor(UiKit.TEXT_FAINT);
        e.setTextSize(15);
        e.setSingleLine(true);
        e.setHint(label);
        e.setText(value);
        card.addView(e);
        return e;
    }

    private android.graphics.drawable.GradientDrawable plainBg() {
        // A new drawable is made on every call, so no two views share one background instance.
        android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable.GradientDrawable();
        gd.setColor(UiKit.CARD);
        gd.setStroke(UiKit.dp(this, 1), UiKit.CARD_BORDER);
        gd.setCornerRadius(UiKit.dp(this, 10));
        return gd;
    }

    private Button button(String label, View.OnClickListener l) {
        // Full width and 44dp tall, with all-caps turned off so labels keep their casing.
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(14);
        b.setTypeface(UiKit.medium());
        b.setTextColor(UiKit.TEXT);
        b.setAllCaps(false);
        b.setBackground(plainBg());
        b.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this, 44)));
        b.setOnClickListener(l);
        return b;
    }

    private Button primaryButton(String label, View.OnClickListener l) {
        // The same button, restyled with the accent text colour and the primary background.
        Button b = button(label, l);
        b.setTextColor(UiKit.ACCENT_TEXT);
        b.setBackground(UiKit.primaryBg(this));
        return b;
    }
}
