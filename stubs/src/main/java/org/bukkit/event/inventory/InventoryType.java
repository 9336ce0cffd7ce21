// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), WORKBENCH(10), CRAFTING(5), PLAYER(41), ENDER_CHEST(27), CARTOGRAPHY(3);

    private final int size;

    InventoryType(int size) { this.size = size; }

    public int getDefaultSize() { return size; }
}
