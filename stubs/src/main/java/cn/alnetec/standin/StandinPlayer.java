// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** An online player; everything sent to it is recorded. */
final class StandinPlayer extends Entities.Base implements Player {
    private final String name;
    private final Consumer<String> echo;
    final List<String> messages = new ArrayList<>();
    final Inventories.PlayerInv inventory;
    private final Inventory enderChest;
    volatile boolean op;
    volatile GameMode gameMode = GameMode.SURVIVAL;

    StandinPlayer(StandinServer server, String name, Location location, Consumer<String> echo) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.echo = echo;
        this.inventory = new Inventories.PlayerInv(this);
        this.enderChest = new Inventories.Inv(InventoryType.ENDER_CHEST, 27, this);
    }

    @Override
    public void sendMessage(String message) {
        synchronized (messages) {
            messages.add(message);
        }
        if (echo != null) echo.accept("[" + name + "] " + message);
    }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String node) { return server.plugins.hasPermission(op, node); }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return !removed && server.players.contains(this); }
    /**
     * Empty body: Bukkit resends the inventory to the player's client, and this stub has no
     * client.
     */
    @Override public void updateInventory() {}
    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    /**
     * Always a fresh air stack, whatever the player holds; Bukkit returns the item actually on the
     * cursor.
     */
    @Override public ItemStack getItemOnCursor() { return new ItemStack(Material.AIR); }
    @Override public GameMode getGameMode() { return gameMode; }
}
