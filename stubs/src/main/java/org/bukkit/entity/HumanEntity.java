// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity, InventoryHolder {
    @Override
    PlayerInventory getInventory();
    Inventory getEnderChest();
    ItemStack getItemOnCursor();
    GameMode getGameMode();
}
