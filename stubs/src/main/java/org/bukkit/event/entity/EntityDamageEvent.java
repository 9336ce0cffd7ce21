// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Damage stays fixed at its constructed value in this stub, whereas Bukkit's event also offers
 * setDamage and damage modifiers.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    public enum DamageCause {
        KILL, WORLD_BORDER, CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, LAVA,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, MAGIC, CUSTOM
    }

    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
