/*
 * Stores a string three times Preferences.MAX_VALUE_LENGTH long through PrefObj and checks that it
 * lands in more than one key of a child node named after the key. It then checks that the string
 * reads back whole.
 */
package com.prirelor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class PrefObjTest {

    @Test
    void objectLargerThanOneValueComesBackWhole() throws Exception {
        Preferences prefs = Preferences.userRoot().node("/bs_finder_test/prefobj");
        String big = "x".repeat(3 * Preferences.MAX_VALUE_LENGTH);

        PrefObj.putObject(prefs, "big", big);

        assertTrue(prefs.node("big").keys().length > 1);
        assertEquals(big, PrefObj.getObject(prefs, "big"));
        prefs.removeNode();
    }
}
