package com.zalralix.node;

import java.util.Locale;

/**
 * Pure-integer Dome move math. Credits are held in units (1 credit = 100,000,000
 * units, 8 decimals); the fee is 1% by integer division -- no floating point
 * anywhere, no exceptions.
 */
public class WalletMath {

    public static final long UNITS_PER_CREDIT = 100000000L;

    private WalletMath() {}

    /** Fee on a gross amount: floor(units/100) for the non-negative balances we handle. */
    public static long feeUnits(long grossUnits) {
        // Integer division rounds down. 199 units gives a fee of 1, and anything under 100 units
        // gives no fee.
        return grossUnits <= 0 ? 0 : grossUnits / 100;
    }

    /** Net the recipient receives after the fee. */
    public static long netUnits(long grossUnits) {
        // For example, 150 units means fee 1 and net 149. 0 or below means fee 0 and net
        // unchanged.
        return grossUnits - feeUnits(grossUnits);
    }

    /**
     * Parses a decimal credit string ("2", "1.5", ".25", "0.00000001") into
     * units. Returns -1 for anything unparsable, more than 9 integer digits
     * or more than 8 decimals. No float arithmetic.
     */
    public static long parseCredits(String text) {
        if (text == null) return -1;
        String t = text.trim();
        if (t.length() == 0) return -1;
        int dot = t.indexOf('.');
        String intPart = (dot < 0) ? t : t.substring(0, dot);
        String fracPart = (dot < 0) ? "" : t.substring(dot + 1);
        // A lone "." is rejected. "5." gives 5 credits, and ".5" gives 0.5.
        if (intPart.length() == 0 && fracPart.length() == 0) return -1;
        if (fracPart.length() > 8) return -1;
        // Nine integer digits cap the total at 999,999,999 × 10^8 ≈ 1e17, which stays below
        // Long.MAX_VALUE (≈ 9.2e18). The multiply cannot overflow.
        if (intPart.length() > 9) return -1;
        // A sign is not a digit, so "-1" is rejected. A valid input therefore never returns -1.
        for (int i = 0; i < intPart.length(); i++)
            if (!Character.isDigit(intPart.charAt(i))) return -1;
        for (int i = 0; i < fracPart.length(); i++)
            if (!Character.isDigit(fracPart.charAt(i))) return -1;

        long whole = (intPart.length() == 0) ? 0 : Long.parseLong(intPart);
        long frac = 0;
        if (fracPart.length() > 0) {
            StringBuilder padded = new StringBuilder(fracPart);
            while (padded.length() < 8) padded.append('0');
            frac = Long.parseLong(padded.toString());
        }
        return whole * UNITS_PER_CREDIT + frac;
    }

    /** Minimal-decimal rendering: 100000000 -> "1", 150000000 -> "1.5", 1 -> "0.00000001". */
    public static String formatUnits(long units) {
        String sign = units < 0 ? "-" : "";
        long u = Math.abs(units);
        long whole = u / UNITS_PER_CREDIT;
        long frac = u % UNITS_PER_CREDIT;
        if (frac == 0) return sign + whole;
        // %08d keeps leading zeros, so 1 unit becomes "00000001" before trailing zeros are
        // trimmed.
        String fracStr = String.format(Locale.US, "%08d", frac);
        int end = fracStr.length();
        while (end > 0 && fracStr.charAt(end - 1) == '0') end--;
        return sign + whole + "." + fracStr.substring(0, end);
    }

    /** The confirmation line showing the fee and what the recipient gets. */
    public static String feeLine(long grossUnits) {
        return "1% fee: " + formatUnits(feeUnits(grossUnits))
                + " \u2014 you receive " + formatUnits(netUnits(grossUnits));
    }

    /** Plain-English move failure, Dome language only. */
    public static String plainMoveError(int code, String serverError) {
        // 409 always maps to this message, whatever text the server sent.
        if (code == 409) {
            return "Dome moves open once the fee Dome is set.";
        }
        if (serverError != null && serverError.length() > 0) return serverError;
        return "The coordinator returned HTTP " + code + ".";
    }
}
