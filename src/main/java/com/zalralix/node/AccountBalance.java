package com.zalralix.node;

import android.content.SharedPreferences;

/** The account's credits, cached in preferences from the coordinator's ledger. */
public class AccountBalance {

    /** The signed-in account's credits, exact (1 credit = 100,000,000 units);
     *  the coordinator's field on GET /balance/account. */
    public static final String KEY_CREDITS_UNITS = "srv_credits_units";
    /** Whole-credit balance, kept in sync with the exact units. */
    public static final String KEY_CREDITS = "srv_credits";

    /** Whole credits, rounding down. */
    public static long wholeCredits(long units) {
        // Integer division drops the remainder, so 250,000,000 units gives 2 and 99,999,999 gives
        // 0.
        return units / WalletMath.UNITS_PER_CREDIT;
    }

    /** Ask the coordinator for the signed-in account's balance; true if the cache was updated.
     *  Needs a stored session token. */
    public static boolean refresh(SharedPreferences prefs) {
        String session = prefs.getString("session_token", null);
        // Without a session token no request is made and the cached values stay as they were.
        if (session == null || session.length() == 0) return false;
        try {
            String coord = NodeService.coordinatorBase(prefs);
            long units = AccountClient.accountBalanceUnits(coord, session);
            // Both keys go in one edit so the whole and exact balances never disagree.
            prefs.edit()
                    .putLong(KEY_CREDITS_UNITS, units)
                    .putLong(KEY_CREDITS, wholeCredits(units))
                    .apply();
            return true;
        } catch (Exception e) {
            // Any failure leaves the previously cached balance untouched.
            return false;
        }
    }

    private AccountBalance() {}
}
