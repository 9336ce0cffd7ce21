// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityRemoveEvent extends EntityEvent {
    public enum Cause {
        DEATH, DESPAWN, DROP, ENTER_BLOCK, EXPLODE, HIT, MERGE, OUT_OF_WORLD, PICKUP, PLAYER_QUIT, PLUGIN,
        TRANSFORMATION, UNLOAD, DISCARD
    }

    private final Cause cause;

    public EntityRemoveEvent(Entity what, Cause cause) {
        super(what);
        this.cause = cause;
    }

    public Cause getCause() { return cause; }
}
