// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in: the recipe, slot type, click and action parameters of Paper's constructor are left out. */
public class CraftItemEvent extends InventoryClickEvent {
    public CraftItemEvent(InventoryView view, int rawSlot) { super(view, rawSlot); }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
