// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();
    void updateInventory();
}
