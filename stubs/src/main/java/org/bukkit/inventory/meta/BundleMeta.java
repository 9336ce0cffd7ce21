// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

public interface BundleMeta extends ItemMeta {
    List<ItemStack> getItems();
    void setItems(List<ItemStack> items);
    void addItem(ItemStack item);
}
