// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    UUID getUID();
    String getName();
    boolean isChunkLoaded(int x, int z);
    Chunk[] getLoadedChunks();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    Item dropItemNaturally(Location location, ItemStack item);
    <T> T getGameRuleValue(GameRule<T> rule);
}
