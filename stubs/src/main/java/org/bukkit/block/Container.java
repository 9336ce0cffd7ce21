// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface Container extends BlockState {
    Inventory getSnapshotInventory();
}
