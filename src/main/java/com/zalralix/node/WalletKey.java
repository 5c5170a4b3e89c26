package com.zalralix.node;

import java.math.BigInteger;
import java.util.Base64;

/**
 * P-256 (secp256r1) key derivation for a user's Dome Address, using only
 * java.math.
 *
 * Scope: derive a verifying key (public point) from a 32-byte private
 * scalar, check scalars are in range, and format/validate addresses.
 */
public class WalletKey {

    // secp256r1 (NIST P-256) domain parameters
    static final BigInteger P = new BigInteger(
            "FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
    /**
     * P-256 uses a = -3, which is stored as p - 3 so it stays non-negative mod p.
     */
    static final BigInteger A = P.subtract(BigInteger.valueOf(3));
    static final BigInteger B = new BigInteger(
            "5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
    static final BigInteger GX = new BigInteger(
            "6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);
    static final BigInteger GY = new BigInteger(
            "4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16);
    static final BigInteger N = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    private WalletKey() {}

    /** True if the 32 bytes are a valid P-256 private scalar (1 <= d < n). */
    public static boolean isValidScalar(byte[] d) {
        if (d == null || d.length != 32) return false;
        BigInteger v = new BigInteger(1, d);
        return v.signum() > 0 && v.compareTo(N) < 0;
    }

    /** Reduce 32 random bytes into a valid scalar (1 <= d < n), big-endian. */
    public static byte[] scalarFromRandom(byte[] random32) {
        if (random32 == null || random32.length != 32) return null;
        // The value mod (n-1) lies in 0..n-2, and +1 shifts it to 1..n-1. So any 32 input bytes
        // give a valid scalar.
        BigInteger v = new BigInteger(1, random32).mod(N.subtract(BigInteger.ONE)).add(BigInteger.ONE);
        return toFixed32(v);
    }

    static byte[] toFixed32(BigInteger v) {
        // toByteArray is minimal two's complement. A value with its top bit set gets a leading
        // 0x00 (33 bytes), and small values are shorter than 32.
        byte[] raw = v.toByteArray();
        byte[] out = new byte[32];
        // Leading sign bytes beyond 32 are dropped, and shorter values are left-padded with zeros.
        // For example, 33 bytes lose the first byte, and 31 bytes gain one 0x00 in front.
        int srcPos = Math.max(0, raw.length - 32);
        int len = Math.min(raw.length, 32);
        System.arraycopy(raw, srcPos, out, 32 - len, len);
        return out;
    }

    // ===== elliptic curve arithmetic (affine coordinates) =====

    /** null represents the point at infinity. */
    static BigInteger[] pointAdd(BigInteger[] p1, BigInteger[] p2) {
        if (p1 == null) return p2;
        if (p2 == null) return p1;
        BigInteger x1 = p1[0], y1 = p1[1], x2 = p2[0], y2 = p2[1];
        // Same x with y1 + y2 ≡ 0 means P2 = -P1, so the sum is infinity. This also covers
        // doubling a point whose y is 0.
        if (x1.equals(x2) && y1.add(y2).mod(P).signum() == 0) return null;
        BigInteger lam;
        if (x1.equals(x2) && y1.equals(y2)) {
            // doubling
            if (y1.signum() == 0) return null;
            // Tangent slope λ = (3x² + a) / (2y) mod p.
            lam = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(A)
                    .multiply(y1.shiftLeft(1).modInverse(P)).mod(P);
        } else {
            // The difference is reduced mod p first, so a negative x2 - x1 becomes its
            // non-negative residue before inversion.
            lam = y2.subtract(y1).multiply(x2.subtract(x1).mod(P).modInverse(P)).mod(P);
        }
        // BigInteger.mod always returns a value in 0..p-1, unlike %.
        BigInteger x3 = lam.multiply(lam).subtract(x1).subtract(x2).mod(P);
        BigInteger y3 = lam.multiply(x1.subtract(x3)).subtract(y1).mod(P);
        return new BigInteger[]{x3, y3};
    }

    /** d*G on P-256. Returns [x,y] or null for d mod n == 0. */
    public static BigInteger[] pointFromScalar(BigInteger d) {
        BigInteger[] result = null;
        BigInteger[] addend = new BigInteger[]{GX, GY};
        // This scans bits from lowest to highest. Bit i adds 2^i·G, which is kept in addend by
        // repeated doubling. For example, d = 5 (101b) gives G + 4G.
        for (int i = 0; i < d.bitLength(); i++) {
            if (d.testBit(i)) result = pointAdd(result, addend);
            addend = pointAdd(addend, addend);
        }
        return result;
    }

    /** SEC1 uncompressed point (0x04 || x || y), base64url without padding. */
    public static String addressFromPoint(BigInteger x, BigInteger y) {
        // 1 + 32 + 32 = 65 bytes. Base64url without padding makes this 87 chars, which is inside
        // isValidAddress's 16..220.
        byte[] pub = new byte[65];
        pub[0] = 0x04;
        System.arraycopy(toFixed32(x), 0, pub, 1, 32);
        System.arraycopy(toFixed32(y), 0, pub, 33, 32);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(pub);
    }

    /** The Dome Address for a private scalar, or null if scalar is invalid. */
    public static String addressFromScalar(byte[] d) {
        if (!isValidScalar(d)) return null;
        BigInteger[] p = pointFromScalar(new BigInteger(1, d));
        if (p == null) return null;
        return addressFromPoint(p[0], p[1]);
    }

    /**
     * True if the string is a syntactically plausible Dome Address: 16..220
     * chars of [A-Za-z0-9_\-:.+/=]. This checks shape, not that it's a live
     * on-curve point.
     */
    public static boolean isValidAddress(String address) {
        // The character set takes both base64url ('-', '_') and standard base64 ('+', '/', '=')
        // characters.
        if (address == null || address.length() < 16 || address.length() > 220) return false;
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == ':' || c == '.' || c == '+' || c == '/' || c == '=';
            if (!ok) return false;
        }
        return true;
    }

    /** Base64 (standard) of the 32-byte private scalar, or null if the scalar is invalid. */
    public static String privateKeyBase64(byte[] d) {
        if (!isValidScalar(d)) return null;
        return Base64.getEncoder().encodeToString(d);
    }

    /** Decodes a standard-base64 private scalar; null if malformed or out of range. */
    public static byte[] scalarFromBase64(String b64) {
        if (b64 == null) return null;
        try {
            // Surrounding whitespace and newlines are trimmed. A bad base64 character throws
            // IllegalArgumentException, and a wrong length fails isValidScalar.
            byte[] d = Base64.getDecoder().decode(b64.trim());
            return isValidScalar(d) ? d : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
