package cn.alnetec.reColorfulMap.utils;

import org.bukkit.command.CommandSender;

/** Sends formatted texts to players and the console with the plug-in's prefix. */
public final class Notification {
    private static final String PREFIX = "[ReColorfulMap] ";

    private Notification() {}

    public static void info(CommandSender sender, String message, Object... arguments) {
        sender.sendMessage(PREFIX + SafeMessageFormat.format(XLogger.logger(), message, arguments));
    }

    public static void error(CommandSender sender, String message, Object... arguments) {
        info(sender, message, arguments);
    }
}
