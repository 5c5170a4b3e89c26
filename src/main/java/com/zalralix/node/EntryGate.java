package com.zalralix.node;

/** Which screen follows the welcome screen, kept free of Android types. */
public final class EntryGate {

    /** The spare-or-everyday phone question. */
    public static final int PHONE_TYPE = 2;
    /** The node's home screen. */
    public static final int HOME = 3;

    private EntryGate() {}

    /** The phone-type question is asked once; after that the welcome leads straight home. */
    public static int screenAfterWelcome(boolean phoneTypeAsked) {
        return phoneTypeAsked ? HOME : PHONE_TYPE;
    }
}
