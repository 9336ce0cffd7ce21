/*
 * Checks the sender and arguments of /tomap and hands the URL text and the scale to the generation
 * service. Only the form of the arguments is checked here: the sender must be a player, there must
 * be one or two arguments, and the scale must parse as a float.
 */
package cn.alnetec.reColorfulMap.commands;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.utils.Notification;
import cn.alnetec.reColorfulMap.utils.configuration.ConfigurationPart;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/** Handles /tomap &lt;url&gt; [scale]: queues the image for generation; the scale is 1 when left out. */
public final class ToMapCommand implements CommandExecutor {
    /**
     * These defaults are replaced from the toMapCommand section of the language file; generatedMap
     * expects two integer arguments.
     */
    public static class ToMapText extends ConfigurationPart {
        public String usage = "Usage: /tomap <url> [scale]";
        public String playerOnly = "Only players can use this command.";
        public String scaleMustBeNumber = "The scale must be a positive number that leaves the image at least one pixel wide and high.";
        public String serverBusy = "The server is busy generating other maps. Please try again later.";
        public String generatingMap = "Your map is being generated. Check it with /mapmanage status.";
        public String generatedMap = "Your %dx%d map is ready.";
        public String generateMapFailed = "The map could not be generated: %s";
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            Notification.error(sender, Language.toMapCommand.playerOnly);
            return true;
        }
        // Returning true after the usage text keeps Bukkit from printing the command's own usage
        // line as well.
        if (args.length == 0 || args.length > 2) {
            Notification.info(sender, Language.toMapCommand.usage);
            return true;
        }
        float scale = 1.0F;
        if (args.length == 2) {
            try {
                // Only the number format is checked here. For example, "0.5" becomes 0.5F and "-2"
                // also parses and is passed on, while "abc" ends in the catch below.
                scale = Float.parseFloat(args[1]);
            } catch (NumberFormatException failure) {
                Notification.error(sender, Language.toMapCommand.scaleMustBeNumber);
                return true;
            }
        }
        // The URL is passed exactly as typed. Every path through this method returns true.
        ReColorfulMap.getInstance().getGenerationService().submit(player, args[0], scale);
        return true;
    }
}
