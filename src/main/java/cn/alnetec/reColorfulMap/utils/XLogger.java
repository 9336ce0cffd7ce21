/*
 * Formats messages with SafeMessageFormat and logs them at warning or severe level.
 */
package cn.alnetec.reColorfulMap.utils;

import cn.alnetec.reColorfulMap.ReColorfulMap;

import java.util.logging.Logger;

/** Formatted messages to the plug-in's logger. */
public final class XLogger {
    private XLogger() {}

    /**
     * Falls back to a logger named ReColorfulMap while no plug-in instance is set, for example
     * before onEnable has assigned it.
     */
    static Logger logger() {
        ReColorfulMap plugin = ReColorfulMap.getInstance();
        return plugin == null ? Logger.getLogger("ReColorfulMap") : plugin.getLogger();
    }

    public static void warn(String message, Object... arguments) {
        Logger logger = logger();
        logger.warning(SafeMessageFormat.format(logger, message, arguments));
    }

    public static void err(String message, Object... arguments) {
        Logger logger = logger();
        logger.severe(SafeMessageFormat.format(logger, message, arguments));
    }
}
