/*
 * Formats balances for display: credits through WalletMath.formatUnits, tokens as US-grouped
 * integers such as "1,234,567".
 */
package com.zalralix.node;

import java.util.Locale;

public class BalancePair {

    public static final String CREDITS_LABEL = "Credits";
    public static final String TOKENS_LABEL = "Tokens";

    private BalancePair() {
    }

    public static String creditsText(long value) {
        return WalletMath.formatUnits(value);
    }

    public static String tokensText(long value) {
        return String.format(Locale.US, "%,d", value);
    }
}
