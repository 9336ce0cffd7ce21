/*
 * Wraps the Vault economy service, which is looked up once when the object is constructed.
 * getBalance, withdrawPlayer and depositPlayer call the economy directly, so callers check
 * economyAvailable first. The two transfers turn an unsuccessful response into a
 * TransactionRejectedException that carries the economy's error message.
 */
package cn.alnetec.reColorfulMap.utils.VaultConnect;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/** The Vault economy registered on the server, if any. */
public final class VaultConnect {
    /** Set at enable when config.yml enables the economy. */
    public static VaultConnect instance;

    private final Economy economy;

    public VaultConnect(Server server) {
        RegisteredServiceProvider<Economy> provider = server.getServicesManager().getRegistration(Economy.class);
        // When no provider is registered, economy stays null and economyAvailable returns false.
        economy = provider == null ? null : provider.getProvider();
    }

    public boolean economyAvailable() {
        // A registered provider that is not enabled also counts as unavailable.
        return economy != null && economy.isEnabled();
    }

    public double getBalance(Player player) {
        return economy.getBalance(player);
    }

    /** Throws TransactionRejectedException when the economy refuses the withdrawal. */
    public void withdrawPlayer(Player player, double amount) {
        require(economy.withdrawPlayer(player, amount));
    }

    public void depositPlayer(Player player, double amount) {
        require(economy.depositPlayer(player, amount));
    }

    private static void require(EconomyResponse response) {
        if (!response.transactionSuccess()) throw new TransactionRejectedException(response.errorMessage);
    }
}
