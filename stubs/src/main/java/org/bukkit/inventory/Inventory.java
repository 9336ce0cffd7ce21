// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items) throws IllegalArgumentException;
    ItemStack[] getContents();
    ItemStack[] getStorageContents();
    InventoryType getType();
    InventoryHolder getHolder();
}
