// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Hanging {
    ItemStack getItem();
    void setItem(ItemStack item);
    void setItem(ItemStack item, boolean playSound);
    boolean isFixed();
    void setFixed(boolean fixed);
    Rotation getRotation();
    void setRotation(Rotation rotation) throws IllegalArgumentException;
}
