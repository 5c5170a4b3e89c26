/*
 * Exercises WalletMath's parsing, fee and message rules, WalletKey's key and address checks, and
 * WalletClient's requests. For the client tests, the transport is swapped for a scripted fake that
 * answers from the replies queue in order and records each requested URL. Each such test must
 * therefore queue exactly one reply per request it expects, and tearDown removes the fake after
 * every test.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The rules of WalletMath, WalletKey and WalletClient, and how they fail. */
public class WalletRulesTest {

    final List<String> urls = new ArrayList<>();
    final List<String> replies = new ArrayList<>();   // "status json", one per request, in order

    @After
    public void tearDown() {
        WalletClient.setTransportForTests(null);
    }

    /**
     * Each reply is "NNN json": the first three characters are the status and the rest after the
     * space is the body. The word "throw" instead makes the call fail with an IOException, and an
     * empty queue makes remove fail.
     */
    void fake() {
        WalletClient.setTransportForTests((m, u, b, t) -> {
            urls.add(u);
            String r = replies.remove(0);
            if (r.equals("throw")) throw new java.io.IOException("refused");
            return new WalletClient.Resp(Integer.parseInt(r.substring(0, 3)), MiniJson.parseObject(r.substring(4)));
        });
    }

    @Test
    public void parseCreditsTakesPlainDecimalsOnly() {
        // Amounts carry eight decimal places of units, so 1.5 is 150,000,000. Spaces around the
        // amount are trimmed, and a missing whole or fraction part is allowed. 999999999 is
        // accepted, while a tenth whole digit, a ninth decimal, a sign, an exponent, a comma or an
        // extra dot gives -1.
        assertEquals(150000000L, WalletMath.parseCredits(" 1.5 "));
        assertEquals(25000000L, WalletMath.parseCredits(".25"));
        assertEquals(500000000L, WalletMath.parseCredits("5."));
        assertEquals(1L, WalletMath.parseCredits("0.00000001"));
        assertEquals(99999999900000000L, WalletMath.parseCredits("999999999"));
        for (String bad : new String[] {null, "", ".", "-1", "1e3", "abc", "1,5", "1.2.3", "0.000000001", "1000000000"}) {
            assertEquals(bad, -1L, WalletMath.parseCredits(bad));
        }
    }

    @Test
    public void feeIsOnePercentRoundedDownAndMoveErrorsArePlain() {
        // The fee is units divided by 100, rounded down, and negative amounts give 0: 199 gives 1
        // and 99 gives 0, so 150 nets 149.
        assertEquals(1, WalletMath.feeUnits(199));
        assertEquals(0, WalletMath.feeUnits(99));
        assertEquals(0, WalletMath.feeUnits(-500));
        assertEquals(149, WalletMath.netUnits(150));
        // Two credits are 200,000,000 units, a fee of 2,000,000, printed as 0.02 with 1.98 left;
        // formatUnits drops trailing zeros.
        assertEquals("1% fee: 0.02 \u2014 you receive 1.98", WalletMath.feeLine(200000000L));
        assertEquals("0.00000001", WalletMath.formatUnits(1));
        assertEquals("-1.5", WalletMath.formatUnits(-150000000L));
        // A 409 maps to the fee Dome sentence whatever the server said, a 400 passes the server's
        // message through, and an empty message falls back to the HTTP status line.
        assertEquals("Dome moves open once the fee Dome is set.", WalletMath.plainMoveError(409, "conflict"));
        assertEquals("Not enough credits.", WalletMath.plainMoveError(400, "Not enough credits."));
        assertEquals("The coordinator returned HTTP 502.", WalletMath.plainMoveError(502, ""));
    }

    @Test
    public void keyDerivationMatchesTheJdkAndBadKeysAreRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair kp = g.generateKeyPair();
        byte[] d = WalletKey.toFixed32(((ECPrivateKey) kp.getPrivate()).getS());
        ECPoint w = ((ECPublicKey) kp.getPublic()).getW();
        // The address derived from the private scalar must equal the one built from the JDK's
        // public point, which checks the curve math independently.
        String addr = WalletKey.addressFromScalar(d);
        assertEquals(WalletKey.addressFromPoint(w.getAffineX(), w.getAffineY()), addr);
        assertEquals(87, addr.length());
        assertTrue(WalletKey.isValidAddress(addr));
        // The Base64 form round-trips even with whitespace around it.
        assertArrayEquals(d, WalletKey.scalarFromBase64(" " + WalletKey.privateKeyBase64(d) + "\n"));

        // Zero, a scalar equal to WalletKey.N, text that is not Base64 and a decoded length of 31
        // bytes are each refused with null.
        assertNull(WalletKey.privateKeyBase64(new byte[32]));
        assertNull(WalletKey.addressFromScalar(WalletKey.toFixed32(WalletKey.N)));
        assertNull(WalletKey.scalarFromBase64("not base64!"));
        assertNull(WalletKey.scalarFromBase64(Base64.getEncoder().encodeToString(new byte[31])));
        byte[] ff = new byte[32];
        Arrays.fill(ff, (byte) 0xFF);
        // For these two inputs scalarFromRandom lands in range: all 0xFF bytes give a valid
        // scalar, and all zero bytes give one.
        assertTrue(WalletKey.isValidScalar(WalletKey.scalarFromRandom(ff)));
        assertEquals(BigInteger.ONE, new BigInteger(1, WalletKey.scalarFromRandom(new byte[32])));

        // Address syntax admits colon, dot, plus, slash and equals among letters; a 9-character
        // string, spaces and a 221-character run are refused.
        assertTrue(WalletKey.isValidAddress("abc:def.ghi+jk/l="));
        assertFalse(WalletKey.isValidAddress("too-short"));
        assertFalse(WalletKey.isValidAddress("has spaces in it, no"));
        assertFalse(WalletKey.isValidAddress(new String(new char[221]).replace('\0', 'a')));
    }

    @Test
    public void clientChecksInputLocallyAndCarriesTheCoordinatorsRefusal() throws Exception {
        fake();
        String to = WalletKey.addressFromScalar(WalletKey.scalarFromRandom(new byte[32]));
        try {
            // Bad input is rejected before any request, as a 400 WalletError with a plain message;
            // the empty URL list below shows that nothing was sent.
            WalletClient.linkWallet("http://c", "s", "bad address!");
            fail();
        } catch (WalletClient.WalletError e) {
            assertEquals(400, e.code);
            assertEquals("That Dome address is not valid.", e.getMessage());
        }
        try {
            WalletClient.move("http://c", "s", to, 0);
            fail();
        } catch (WalletClient.WalletError e) {
            assertEquals("Enter an amount above zero.", e.getMessage());
        }
        assertTrue(urls.isEmpty());

        // Three refusals are queued in call order, two moves and then one setFeeAnchor.
        // availableUnits is read from the body when present and is -1 otherwise.
        replies.add("409 {\"error\":\"Dome moves open once the fee Dome is set.\"}");
        replies.add("400 {\"error\":\"Not enough credits.\",\"available_units\":50}");
        replies.add("403 {\"error\":\"Only the coordinator's admin can set the fee Dome.\"}");
        for (int i = 0; i < 3; i++) {
            try {
                if (i < 2) WalletClient.move("http://c", "s", to, 100);
                else WalletClient.setFeeAnchor("http://c", "s", to);
                fail();
            } catch (WalletClient.WalletError e) {
                assertEquals(new int[] {409, 400, 403}[i], e.code);
                assertEquals(new long[] {-1, 50, -1}[i], e.availableUnits());
                assertTrue(e.serverError().length() > 0);
            }
        }

        replies.add("200 {}");
        assertEquals(to, WalletClient.linkWallet("http://c", "s", to));
        replies.add("200 {\"credits_units\":7}");
        // The address is percent-encoded in the query, so +, /, = and : become %2B, %2F, %3D and
        // %3A.
        assertEquals(7, WalletClient.walletBalanceUnits("http://c", "ab+cd/ef==:gh"));
        assertEquals("http://c/balance?address=ab%2Bcd%2Fef%3D%3D%3Agh", urls.get(urls.size() - 1));
    }

    @Test
    public void feeAnchorStatePagesTheChainAndIsUnknownOnTrouble() {
        fake();
        // The first page stops at seq 1, below head_seq 3, so a second request asks for entries
        // after 1. The non-object "junk" entry is skipped without failing the scan.
        replies.add("200 {\"head_seq\":3,\"entries\":[{\"seq\":0,\"type\":\"mint\"},\"junk\",{\"seq\":1,\"type\":\"move\"}]}");
        replies.add("200 {\"head_seq\":3,\"entries\":[{\"seq\":3,\"type\":\"fee_anchor\"}]}");
        assertEquals(WalletClient.ANCHOR_SET, WalletClient.feeAnchorState("http://c"));
        assertEquals("http://c/credits/chain?after=1&limit=500", urls.get(1));

        // A page that reaches head_seq, or an empty chain with head_seq -1, ends after one request
        // with no fee_anchor entry, so each call here uses exactly one reply.
        replies.add("200 {\"head_seq\":1,\"entries\":[{\"seq\":0},{\"seq\":1}]}");
        replies.add("200 {\"head_seq\":-1,\"entries\":[]}");
        assertEquals(WalletClient.ANCHOR_UNSET, WalletClient.feeAnchorState("http://c"));
        assertEquals(WalletClient.ANCHOR_UNSET, WalletClient.feeAnchorState("http://c"));

        // A 500, an entries field that is not an array and a transport exception each give UNKNOWN
        // rather than UNSET.
        replies.add("500 {}");
        replies.add("200 {\"head_seq\":1,\"entries\":{}}");
        replies.add("throw");
        for (int i = 0; i < 3; i++) assertEquals(WalletClient.ANCHOR_UNKNOWN, WalletClient.feeAnchorState("http://c"));
    }
}
