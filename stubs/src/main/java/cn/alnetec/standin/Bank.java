// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/** An in-memory Vault economy: one balance per player, starting at 0. */
final class Bank implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    final Plugin vault = new Vault();

    @Override public boolean isEnabled() { return true; }
    @Override public String getName() { return "StandinEconomy"; }
    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    void set(UUID player, double balance) { balances.put(player, balance); }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot withdraw negative funds");
        if (balance < amount) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
        set(player.getUniqueId(), balance - amount);
        return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(0, balance, ResponseType.FAILURE, "Cannot deposit negative funds");
        set(player.getUniqueId(), balance + amount);
        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    /** The economy's owning plug-in, listed as "Vault". */
    private static final class Vault implements Plugin {
        @Override public String getName() { return "Vault"; }
        @Override public File getDataFolder() { return new File("plugins", "Vault"); }
        /**
         * getConfig throws in this stub, whereas a real JavaPlugin returns its loaded
         * configuration.
         */
        @Override public FileConfiguration getConfig() { throw new UnsupportedOperationException(); }
        /**
         * getResource always gives null here, while a real JavaPlugin returns the named resource
         * from its jar when it exists.
         */
        @Override public InputStream getResource(String filename) { return null; }
        @Override public void saveConfig() {}
        @Override public void saveDefaultConfig() {}
        @Override public void saveResource(String resourcePath, boolean replace) {}
        @Override public void reloadConfig() {}
        @Override public Server getServer() { return Bukkit.getServer(); }
        @Override public boolean isEnabled() { return true; }
        @Override public void onLoad() {}
        @Override public void onEnable() {}
        @Override public void onDisable() {}
        @Override public Logger getLogger() { return StandinServer.logger("Vault"); }
        @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
        @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) { return null; }
    }
}
