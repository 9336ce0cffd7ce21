// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
