/*
 * The entry gate after the welcome screen must send a phone without a chosen phone type to screen
 * 2, and skip that screen once a type is set.
 */
package com.zalralix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EntryGateTest {

    @Test
    public void phoneTypeIsAskedOnlyOnce() {
        assertEquals(2, EntryGate.screenAfterWelcome(false));
        assertNotEquals(2, EntryGate.screenAfterWelcome(true));
    }
}
