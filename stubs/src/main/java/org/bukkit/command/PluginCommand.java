// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
    }

    /** Runs the executor; a false result sends the usage text, with {@code <command>} replaced by the label. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) throw new CommandException("Cannot execute command '" + commandLabel
                + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
        // Bukkit checks the sender's permission before running the executor; this stub runs it for
        // any sender.
        boolean handled;
        try {
            handled = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable failure) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), failure);
        }
        if (!handled && !getUsage().isEmpty())
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> result = null;
        try {
            // Bukkit also tries a TabCompleter executor when the completer returns null; here that
            // null goes straight to the player-name fallback.
            if (completer != null) result = completer.onTabComplete(sender, this, alias, args);
            else if (executor instanceof TabCompleter tab) result = tab.onTabComplete(sender, this, alias, args);
        } catch (Throwable failure) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin "
                    + owningPlugin.getName(), failure);
        }
        return result == null ? super.tabComplete(sender, alias, args) : result;
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? owningPlugin : executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
    public Plugin getPlugin() { return owningPlugin; }
}
