// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private List<String> aliases;
    private String permission;

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
        this.aliases = new ArrayList<>();
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Without a completer, the names of online players matching the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        List<String> names = new ArrayList<>();
        if (args.length == 0) return names;
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        // Bukkit skips players the sending player cannot see and sorts the names; this stub does
        // neither.
        for (Player player : Bukkit.getOnlinePlayers())
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        return names;
    }

    public String getName() { return name; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermissionSilent(CommandSender target) {
        // Bukkit passes on any one semicolon-separated part; here the whole string is one
        // permission.
        return permission == null || permission.isEmpty() || target.hasPermission(permission);
    }

    @Override
    public String toString() { return getClass().getName() + "(" + name + ")"; }
}
