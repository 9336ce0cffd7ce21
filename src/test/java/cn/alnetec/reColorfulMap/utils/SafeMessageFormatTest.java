/*
 * Checks that SafeMessageFormat.format returns the formatted text for a good template and, for a
 * bad one, the template followed by the arguments in brackets, even when the logger is null or its
 * warning throws.
 */
package cn.alnetec.reColorfulMap.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class SafeMessageFormatTest {
    @Test
    void malformedTemplatesFallBackToTemplateAndArguments() {
        Logger failing = new Logger("failing", null) {
            @Override
            public void warning(String message) { throw new IllegalStateException("logging broke"); }
        };
        assertEquals("Map is 3 x 2 (6.50)", SafeMessageFormat.format(failing, "Map is %d x %d (%.2f)", 3, 2, 6.5));
        assertEquals("%d coins [x]", SafeMessageFormat.format(null, "%d coins", "x"));
        assertEquals("%s and %s [a]", SafeMessageFormat.format(failing, "%s and %s", "a"));
        assertEquals("null", SafeMessageFormat.format(null, null));
    }
}
