package com.zalralix.node;

/** Validation and copy for the account sign-in card. */
public class AccountForm {

    /** Minimum password length for a new account. */
    public static final int MIN_PASSWORD = 8;

    /** Input type for the password fields (text, password variation). */
    public static final int PASSWORD_INPUT_TYPE =
            android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;

    /** Why creating an account can't proceed yet, or null if ready to submit. */
    public static String createError(String username, String password, String confirm) {
        // A username of only spaces is rejected, but the password is not trimmed, so spaces count
        // toward its length.
        if (username == null || username.trim().length() == 0) return "Enter a username first.";
        if (password == null || password.length() < MIN_PASSWORD)
            return "Password must be at least " + MIN_PASSWORD + " characters.";
        // A null confirm never equals the password, so it reports a mismatch.
        if (!password.equals(confirm)) return "The two passwords don't match.";
        return null;
    }

    /** A plain-language failure line for a login/create error: the coordinator's
     *  own message if there is one, otherwise a line built from the status. */
    public static String createFailureLine(int status, String detail) {
        if (detail != null && detail.length() > 0) return detail;
        // Status -1 marks a transport failure, which falls through to the no-connection line.
        if (status > 0) return "The coordinator returned HTTP " + status + ".";
        return "Could not reach the coordinator.";
    }

    /** Why signing in can't proceed yet, or null if ready to submit. */
    public static String loginError(String username, String password) {
        // Sign-in only checks that both fields are filled; the minimum password length applies
        // only to new accounts.
        if (username == null || username.trim().length() == 0
                || password == null || password.length() == 0)
            return "Enter your username and password.";
        return null;
    }

    private AccountForm() {}
}
