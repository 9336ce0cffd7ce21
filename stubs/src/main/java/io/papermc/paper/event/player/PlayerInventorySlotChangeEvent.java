// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerInventorySlotChangeEvent extends PlayerEvent {
    private final int rawSlot;
    private final ItemStack oldItemStack;
    private final ItemStack newItemStack;

    public PlayerInventorySlotChangeEvent(Player player, int rawSlot, ItemStack oldItemStack, ItemStack newItemStack) {
        super(player);
        this.rawSlot = rawSlot;
        this.oldItemStack = oldItemStack;
        this.newItemStack = newItemStack;
    }

    public int getRawSlot() { return rawSlot; }
    /**
     * Raw slot unchanged; Paper converts it to the player inventory's own slot index.
     */
    public int getSlot() { return rawSlot; }
    public ItemStack getOldItemStack() { return oldItemStack.clone(); }
    public ItemStack getNewItemStack() { return newItemStack.clone(); }
}
