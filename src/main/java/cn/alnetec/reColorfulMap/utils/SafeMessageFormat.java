package cn.alnetec.reColorfulMap.utils;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Logger;

/** Renders message templates without allowing malformed formatting to break messaging. */
public final class SafeMessageFormat {
    private SafeMessageFormat() {}

    /**
     * Formats a template and values, falling back to the raw template plus arguments when the template
     * contains invalid conversions or lacks arguments.
     */
    public static String format(Logger logger, String template, Object... arguments) {
        // A null template becomes the text "null" instead of failing.
        String pattern = String.valueOf(template);
        try { return String.format(pattern, arguments); }
        catch (IllegalFormatException failure) {
            // A logger failure is swallowed so that logging problems cannot stop the fallback
            // message from being returned.
            if (logger != null) try { logger.warning("Invalid message format (" + failure.getClass().getSimpleName() + "): " + pattern); } catch (RuntimeException ignored) { }
            // For example, "%d coins" with argument "x" returns "%d coins [x]".
            return pattern + " " + Arrays.toString(arguments);
        }
    }
}
