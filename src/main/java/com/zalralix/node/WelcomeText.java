package com.zalralix.node;

/**
 * Welcome headline copy.
 */
public class WelcomeText {
    private WelcomeText() { }

    /**
     * WelcomeActivity splits this text into one view per letter, with spaces as fixed gaps.
     */
    public static final String NEW_ACCOUNT = "Welcome to FreeDome";
    public static final String RETURNING = "Welcome Back";

    /** "Welcome to FreeDome" for a fresh account, "Welcome Back" otherwise. */
    public static String headline(boolean freshAccount) {
        return freshAccount ? NEW_ACCOUNT : RETURNING;
    }
}
