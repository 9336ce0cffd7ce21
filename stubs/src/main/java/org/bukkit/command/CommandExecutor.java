// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
