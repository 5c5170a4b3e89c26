/*
 * Opens HomeActivity under Robolectric and drives each tab through its visible buttons and fields.
 * AccountClient and WalletClient calls go through a replaced transport that answers from a route
 * table of "status json" strings and records each path. Pool totals come from a real local HTTP
 * server instead. Each test sets preferences and routes, opens a tab, then checks screen text,
 * stored preferences, started services or activities, and which routes were called.
 */
package com.zalralix.node;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;
import com.zalralix.node.p2p.AdapterMeta;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

/** The Home screen's jobs, from the pool to the fee Dome, driven through its buttons and fields. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * This host is never contacted, since both client transports are replaced; answer strips it
     * off to get the path.
     */
    static final String BASE = "http://coord.test";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("osm_node", 0);
    /** The fake coordinator: route (path without query) -> body -> "status json". */
    final Map<String, Function<String, String>> routes = new HashMap<>();
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        prefs.edit().putString("session_token", "s1").putString("account_username", "ana")
                .putLong("account_token_allowance", 1234567).putString("coordinator", BASE).commit();
        // Every test gets a balance of 250,000,000 units unless it overrides the route.
        routes.put("/balance/account", b -> "200 {\"credits_units\":250000000}");
        // Both clients share one route table and call log, so tests can mix account and wallet
        // calls.
        AccountClient.setTransportForTests((m, u, b, t) -> {
            Object[] r = answer(u, b);
            return new AccountClient.Resp((Integer) r[0], MiniJson.parseObject((String) r[1]));
        });
        WalletClient.setTransportForTests((m, u, b, t) -> {
            Object[] r = answer(u, b);
            return new WalletClient.Resp((Integer) r[0], MiniJson.parseObject((String) r[1]));
        });
    }

    @After
    public void tearDown() {
        // Resetting the transports keeps later test classes on the normal network path.
        AccountClient.setTransportForTests(null);
        WalletClient.setTransportForTests(null);
    }

    /**
     * The call log keeps the query string, but routes are looked up without it; for example, "200
     * {…}" becomes status 200 and that body, and an unknown route gives 404.
     */
    Object[] answer(String url, String body) {
        String path = url.substring(BASE.length());
        calls.add(path);
        Function<String, String> f = routes.get(path.split("\\?")[0]);
        String r = f == null ? "404 {\"error\":\"no route\"}" : f.apply(body);
        return new Object[] {Integer.parseInt(r.substring(0, 3)), r.substring(4)};
    }

    HomeActivity open(String tab) {
        // setup runs the activity through create, start and resume, so the Overview content is on
        // screen before any tab is clicked.
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        if (tab != null) Screens.click(a, tab);
        return a;
    }

    /**
     * Echoes one field of a request body back as a JSON string, so replies can repeat what the
     * screen sent; the value is not escaped.
     */
    static String quoted(String json, String key) {
        return "\"" + MiniJson.str(MiniJson.parseObject(json), key) + "\"";
    }

    @Test
    public void startOnStartupConnectAndPauseDriveNodeService() {
        // The saved note must be shown once and then removed, and 250,000,000 units must read as
        // 2.5 credits.
        prefs.edit().putBoolean("start_node_on_startup", true).putString(LoginActivity.PREF_NOTE, "Bind failed")
                .putLong(AccountBalance.KEY_CREDITS_UNITS, 250000000).commit();
        HomeActivity a = open(null);
        String node = NodeService.class.getName();
        assertEquals(node, shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Screens.texts(a).contains("Bind failed"));
        assertFalse(prefs.contains(LoginActivity.PREF_NOTE));
        assertTrue(Screens.texts(a).contains(ShellNav.stateLine(false)));
        // The token allowance is shown with thousands separators.
        assertTrue(Screens.texts(a).contains("2.5") && Screens.texts(a).contains("1,234,567"));

        Screens.click(a, "Connect to the pool");
        assertEquals(node, shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Idling the main looper lets the preference change reach the screen's state line.
        prefs.edit().putBoolean("node_active", true).commit();   // what NodeService writes
        ShadowLooper.idleMainLooper();
        assertTrue(Screens.texts(a).contains(ShellNav.stateLine(true)));
        Screens.click(a, "Pause contribution");
        assertEquals(node, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void poolTotalsShownThenUnavailable() throws Exception {
        // Pool totals do not go through the replaced transports, so a real server on a free local
        // port answers them.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pool/totals", ex -> {
            byte[] b = ("{\"nodes_online\":2,\"free_pledged_disk_bytes\":1610612736,\"pool\":{"
                    + "\"cpu_core_equivalents\":3.5,\"cpu_pct_points\":150,\"ram_gb\":6,\"gpu_vram_gb\":7.5,"
                    + "\"gpu_vram_nodes\":1,\"disk_gb\":40}}").getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        prefs.edit().putString("coordinator", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        HomeActivity a = open("Pool");
        Screens.waitFor(a, "Nodes online");
        String s = Screens.texts(a);
        // Expected values: 150 CPU points shown with 3.5 cores, 6 GB RAM as "6.0 GB", 7.5 GB VRAM
        // rounded to "8 GB", 40 GB disk as "40.0 GB", and 1,610,612,736 free pledged bytes as "1.5
        // GB".
        for (String want : new String[] {"CPU core-equivalents (150 CPU points)", "3.5", "6.0 GB", "8 GB", "40.0 GB", "1.5 GB"}) {
            assertTrue(want, s.contains(want));
        }
        // With the server stopped, refreshing must fall back to the unavailable line.
        server.stop(0);
        Screens.click(a, "Refresh totals");
        Screens.waitFor(a, PoolTotals.unavailableLine());
    }

    @Test
    public void limitsSavedToPhoneTypeKeysAndAdaptersListed() throws Exception {
        prefs.edit().putString("phone_type", "daily").putInt("training_power_pct", 20)
                .putFloat("contribution_disk_gb", 12.5f).commit();
        File f = new File(app.getCacheDir(), "a.gguf");
        // The adapter file only needs to start with the GGUF magic to be accepted into the local
        // adapter store.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write("GGUFadapter".getBytes()); }
        AdapterMeta m = new ModelStore(app).adapters().putLocal(f, new AdapterMeta());
        new ModelStore(app).adapters().setCurrent(m.hash);
        HomeActivity a = open("Device");
        assertTrue(Screens.texts(a).contains("Phone I use every day") && Screens.texts(a).contains("12.5"));
        assertTrue(Screens.texts(a).contains("a.gguf") && Screens.texts(a).contains("(current)"));

        // Saving stores 35 as the RAM share and clamps the 5000 GB disk pledge to 1024, while
        // training_power_pct keeps its 20.
        Screens.typeInto(a, "RAM share (%)", "35");
        Screens.typeInto(a, "Disk pledge (GB)", "5000");
        Screens.click(a, "Save limits");
        assertEquals(35, prefs.getInt("contribution_ram_pct", 0));
        assertEquals(20, prefs.getInt("training_power_pct", 0));
        assertEquals(1024f, prefs.getFloat("contribution_disk_gb", 0), 0);

        // One non-numeric field rejects the whole save, so nothing stored changes.
        Screens.typeInto(a, "CPU share (%)", "lots");
        Screens.click(a, "Save limits");
        assertTrue(Screens.texts(a).contains("Enter whole numbers"));
        assertEquals(20, prefs.getInt("training_power_pct", 0));
    }

    @Test
    public void wifiDirectScanAsksForTheNearbyPermissionFirst() {
        // No Wi-Fi Direct service here, so a scan that starts ends at "isn't available".
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.WIFI_P2P_SERVICE);
        HomeActivity a = open("Device");
        Screens.click(a, "Scan for nearby phones");
        // Scanning must ask for the nearby-devices permission before trying to scan.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.NEARBY_WIFI_DEVICES}, req.requestedPermissions);
        assertFalse(Screens.texts(a).contains("Wi-Fi Direct isn't available"));
        // A denial shows the permission message and never reaches the scan.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(Screens.texts(a).contains("Wi-Fi Direct needs the nearby-devices permission."));

        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Once granted, the scan starts and ends at the unavailable message because the service
        // was removed.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Screens.texts(a).contains("Wi-Fi Direct isn't available on this phone."));
    }

    @Test
    public void emailVerifyAndTwoFactor() throws Exception {
        // The reply echoes the address sent, which is then expected in the preferences.
        routes.put("/account/email", b -> "200 {\"email\":" + quoted(b, "email") + ",\"code_sent\":true}");
        // Only a body containing 123456 verifies; any other code gets the coordinator's 400
        // message shown as is.
        routes.put("/account/email/verify", b -> b.contains("123456")
                ? "200 {\"email\":\"a@b.co\",\"email_verified\":true,\"verified\":true}"
                : "400 {\"error\":\"That code is not right.\"}");
        routes.put("/account/2fa", b -> "200 {\"email\":\"a@b.co\",\"email_verified\":true,\"two_factor_enabled\":true}");
        HomeActivity a = open("Account");
        // Waiting for the balance shows the Account tab has finished its first load before typing.
        Screens.waitFor(a, "2.5");
        Screens.typeInto(a, "E-mail address", "a@b.co");
        Screens.click(a, "Save e-mail");
        Screens.waitFor(a, "We sent a code to a@b.co");
        assertEquals("a@b.co", prefs.getString("account_email", null));
        Screens.typeInto(a, "Code from the e-mail", "000000");
        Screens.click(a, "Verify e-mail");
        Screens.waitFor(a, "That code is not right.");
        Screens.typeInto(a, "Code from the e-mail", "123456");
        Screens.click(a, "Verify e-mail");
        Screens.waitFor(a, "E-mail verified.");
        assertTrue(prefs.getBoolean("account_email_verified", false));
        Screens.click(a, "Turn two-factor on");
        Screens.waitFor(a, "Two-factor sign-in: on");
        assertTrue(prefs.getBoolean("account_two_factor_enabled", false));
    }

    @Test
    public void signOutClearsSessionAndOpensLogin() throws Exception {
        routes.put("/account/logout", b -> "200 {\"ok\":true}");
        prefs.edit().putString("account_email", "a@b.co").putString("account_wallet_address", "x").commit();
        HomeActivity a = open("Account");
        Screens.click(a, "Sign out");
        // Logout runs in the background; this polls for up to 15 s, idling the looper until the
        // activity finishes.
        for (int i = 0; i < 750 && !a.isFinishing(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(calls.contains("/account/logout"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // All session and account keys, including the cached balance, must be gone after sign-out.
        for (String k : new String[] {"session_token", "account_username", "account_email", "account_wallet_address",
                "account_token_allowance", AccountBalance.KEY_CREDITS_UNITS}) {
            assertFalse(k, prefs.contains(k));
        }
    }

    @Test
    public void walletCreatedKeyOnRequestLinkedAndBalance() throws Exception {
        // Linking echoes the address field sent, which must then be stored as the linked wallet.
        routes.put("/account/wallet", b -> "200 {\"wallet_address\":" + quoted(b, "address") + "}");
        // 150,000,000 units is the 1.5 credits expected below.
        routes.put("/balance", b -> "200 {\"credits_units\":150000000}");
        HomeActivity a = open("Account");
        Screens.click(a, "Create wallet");
        Screens.waitFor(a, "Wallet created.");
        String addr = WalletStore.address(app);
        String key = WalletKey.privateKeyBase64(WalletStore.loadScalar(app));
        assertTrue(Screens.texts(a).contains(addr));
        // The private key stays hidden until asked for.
        assertFalse(Screens.texts(a).contains(key));
        Screens.click(a, "Show private key");
        assertTrue(Screens.texts(a).contains(key));
        // Leaving the tab and returning must hide the key again.
        Screens.click(a, "Overview");
        Screens.click(a, "Account");
        assertFalse(Screens.texts(a).contains(key));
        Screens.click(a, "Link to my account");
        Screens.waitFor(a, "Linked to your account.");
        assertEquals(addr, prefs.getString("account_wallet_address", null));
        Screens.click(a, "Check wallet balance");
        Screens.waitFor(a, "1.5 credits");
        // The address must be URL-encoded in the balance query.
        assertTrue(calls.contains("/balance?address=" + URLEncoder.encode(addr, "UTF-8")));
    }

    @Test
    public void moveShowsFeeFirstAndIsRefusedWithoutAnchorOrByCoordinator() throws Exception {
        // A well-formed destination address, so only the coordinator's checks can refuse the move.
        String to = WalletKey.addressFromScalar(WalletKey.scalarFromRandom(new byte[32]));
        // A chain without a fee_anchor entry makes the review fail with the 409 message before any
        // confirm button appears.
        routes.put("/credits/chain", b -> "200 {\"head_seq\":0,\"entries\":[{\"seq\":0,\"type\":\"mint\"}]}");
        HomeActivity a = open("Account");
        Screens.typeInto(a, "Dome address to receive", "not a dome!");
        // The amount is checked before the address, so the bad address is only reported once the
        // amount parses.
        Screens.typeInto(a, "Amount (credits)", "abc");
        Screens.click(a, "Review move");
        assertTrue(Screens.texts(a).contains("Enter the amount as a number of credits"));
        Screens.typeInto(a, "Amount (credits)", "2");
        Screens.click(a, "Review move");
        assertTrue(Screens.texts(a).contains("That Dome address is not valid."));
        Screens.typeInto(a, "Dome address to receive", to);
        Screens.click(a, "Review move");
        Screens.waitFor(a, WalletMath.plainMoveError(409, null));
        assertNull(Screens.find(Screens.root(a), "Confirm move"));

        // Once the chain holds a fee_anchor, the review shows the fee line for 2 credits without
        // calling /credits/move.
        routes.put("/credits/chain", b -> "200 {\"head_seq\":1,\"entries\":[{\"seq\":1,\"type\":\"fee_anchor\"}]}");
        // 2 credits gross with a 0.02 fee gives 1.98 net, and 0.5 credits remain afterwards.
        routes.put("/credits/move", b -> "200 {\"gross_units\":200000000,\"fee_units\":2000000,"
                + "\"net_units\":198000000,\"remaining_units\":50000000,\"seq\":2}");
        Screens.click(a, "Review move");
        Screens.waitFor(a, WalletMath.feeLine(200000000L));
        assertFalse(calls.contains("/credits/move"));
        Screens.click(a, "Confirm move");
        Screens.waitFor(a, "Moved.");
        assertTrue(Screens.texts(a).contains("1.98") && Screens.texts(a).contains("0.02") && Screens.texts(a).contains("0.5"));
        // The remaining units from the move reply become the cached balance.
        assertEquals(50000000L, prefs.getLong(AccountBalance.KEY_CREDITS_UNITS, 0));

        // A refusal's available_units (50,000,000) is shown as 0.5 credits after the coordinator's
        // message.
        routes.put("/credits/move", b -> "400 {\"error\":\"Not enough credits.\",\"available_units\":50000000}");
        Screens.click(a, "Review move");
        Screens.waitFor(a, "Confirm move");
        Screens.click(a, "Confirm move");
        Screens.waitFor(a, "Not enough credits. Available: 0.5 credits.");
    }

    @Test
    public void setFeeDomeCheckedLocallyThenByCoordinator() throws Exception {
        routes.put("/admin/fee-anchor", b -> "403 {\"error\":\"Only the coordinator's admin can set the fee Dome.\"}");
        HomeActivity a = open("Account");
        // A malformed address is refused on the phone, and the admin route is never called.
        Screens.typeInto(a, "Fee Dome address", "short");
        Screens.click(a, "Set fee Dome");
        Screens.waitFor(a, "That Dome address is not valid.");
        assertFalse(calls.contains("/admin/fee-anchor"));
        Screens.typeInto(a, "Fee Dome address", WalletKey.addressFromScalar(WalletKey.scalarFromRandom(new byte[32])));
        Screens.click(a, "Set fee Dome");
        // The coordinator's 403 message is shown, and a later 200 from the same route shows
        // success.
        Screens.waitFor(a, "Only the coordinator's admin");
        routes.put("/admin/fee-anchor", b -> "200 {\"ok\":true}");
        Screens.click(a, "Set fee Dome");
        Screens.waitFor(a, "Fee Dome set");
    }
}
