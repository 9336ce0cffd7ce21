// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    boolean isEntitiesLoaded();
    Entity[] getEntities();
}
