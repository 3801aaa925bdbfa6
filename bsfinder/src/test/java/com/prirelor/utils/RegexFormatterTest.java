/*
 * Checks that a RegexFormatter built on Constants.REGEX_NETMASK hands matching text back unchanged
 * and throws ParseException otherwise. Both the dotted form and the slash-prefix form of a netmask
 * are tried.
 */
package com.prirelor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class RegexFormatterTest {

    @Test
    void acceptsOnlyTextMatchingItsPattern() throws ParseException {
        RegexFormatter netmask = new RegexFormatter(Constants.REGEX_NETMASK);

        assertEquals("255.255.255.0", netmask.stringToValue("255.255.255.0"));
        assertEquals("/24", netmask.stringToValue("/24"));
        assertThrows(ParseException.class, () -> netmask.stringToValue("256.0.0.0"));
        assertThrows(ParseException.class, () -> netmask.stringToValue("/32"));
    }
}
