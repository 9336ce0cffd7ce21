// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package io.papermc.paper.event.player;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

public class PlayerItemFrameChangeEvent extends PlayerEvent implements Cancellable {
    public enum ItemFrameChangeAction { PLACE, REMOVE, ROTATE }

    private final ItemFrame itemFrame;
    private final ItemFrameChangeAction action;
    private final ItemStack itemStack;
    private boolean cancelled;

    public PlayerItemFrameChangeEvent(Player player, ItemFrame itemFrame, ItemStack itemStack, ItemFrameChangeAction action) {
        super(player);
        this.itemFrame = itemFrame;
        this.itemStack = itemStack;
        this.action = action;
    }

    public ItemFrame getItemFrame() { return itemFrame; }
    /**
     * Read-only here; Paper's event also lets listeners replace the item with setItemStack.
     */
    public ItemStack getItemStack() { return itemStack; }
    public ItemFrameChangeAction getAction() { return action; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
