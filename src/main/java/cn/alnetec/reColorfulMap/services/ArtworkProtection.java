/*
 * Checks whether a player may act on every item frame of an artwork by firing a synthetic event
 * for each frame through the plugin manager. The first cancelled event, or a fixed frame in the
 * break and damage checks, throws `IllegalStateException` with the protected-frame message. While
 * probes fire, a thread-local flag is set so listeners on the same thread can tell them apart with
 * `isProbe`; it is cleared in `finally` even when a check throws. Break and damage probes are
 * built by reflection to match the event constructors the running server offers, with or without a
 * damage source.
 */
package cn.alnetec.reColorfulMap.services;

import cn.alnetec.reColorfulMap.Language;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Translates block and entity protections into item-frame permissions by emitting probe events,
 * which listeners can recognise through {@link #isProbe()}.
 */
public final class ArtworkProtection {
    /**
     * Per thread, so a probe on one thread never marks events fired on another; it defaults to
     * false.
     */
    private final ThreadLocal<Boolean> protectionProbe = ThreadLocal.withInitial(() -> false);

    public boolean isProbe() {
        // True only while one of the check methods on this thread is firing its probes.
        return protectionProbe.get();
    }

    /**
     * Require interaction permission for every item frame of the artwork.
     */
    public void checkPlacementPermission(Player player, ItemFrame[][] frames) {
        protectionProbe.set(true);
        try {
            for (ItemFrame[] column : frames) {
                for (ItemFrame frame : column) {
                    // Each frame gets a main-hand interaction event; the first cancelled one ends
                    // the whole check.
                    PlayerInteractEntityEvent probe = new PlayerInteractEntityEvent(player, frame, EquipmentSlot.HAND);
                    Bukkit.getPluginManager().callEvent(probe);
                    if (probe.isCancelled()) {
                        throw new IllegalStateException(Language.imageMapEvent.protectedItemFrame);
                    }
                }
            }
        } finally {
            // `remove` rather than setting false, so the thread keeps no entry and reads the
            // default again.
            protectionProbe.remove();
        }
    }

    /**
     * Reproduce the breaker and removal cause for every frame in a multi-block removal.
     */
    public void checkBreakPermission(HangingBreakEvent original, ItemFrame[][] frames) {
        protectionProbe.set(true);
        try {
            for (ItemFrame[] column : frames) {
                for (ItemFrame frame : column) {
                    // Fixed frames are refused before any event is fired.
                    if (frame.isFixed()) {
                        throw new IllegalStateException(Language.imageMapEvent.protectedItemFrame);
                    }
                    // For breaks by an entity the probe keeps the original remover; for other
                    // breaks only the cause is copied.
                    HangingBreakEvent probe = original instanceof HangingBreakByEntityEvent byEntity
                        ? createHangingBreakProbe(HangingBreakByEntityEvent.class, byEntity, frame)
                        : new HangingBreakEvent(frame, original.getCause());
                    Bukkit.getPluginManager().callEvent(probe);
                    if (probe.isCancelled()) {
                        throw new IllegalStateException(Language.imageMapEvent.protectedItemFrame);
                    }
                }
            }
        } finally {
            protectionProbe.remove();
        }
    }

    /**
     * Whether `getDamageSource` exists picks the constructor: without it, (hanging, remover,
     * cause); with it, an extra argument of that method's return type, read from the original
     * event.
     */
    public static <T extends HangingBreakByEntityEvent> T createHangingBreakProbe(
        Class<T> eventType, HangingBreakByEntityEvent original, Hanging target) {
        try {
            Method damageSource;
            try {
                // `getMethod` finds public methods, including inherited ones, on the given event
                // type.
                damageSource = eventType.getMethod("getDamageSource");
            } catch (NoSuchMethodException legacyApi) {
                return eventType
                    .getConstructor(Hanging.class, Entity.class, HangingBreakEvent.RemoveCause.class)
                    .newInstance(target, original.getRemover(), original.getCause());
            }
            return eventType
                .getConstructor(
                    Hanging.class,
                    Entity.class,
                    damageSource.getReturnType(),
                    HangingBreakEvent.RemoveCause.class)
                .newInstance(
                    target,
                    original.getRemover(),
                    damageSource.invoke(original),
                    original.getCause());
        } catch (ReflectiveOperationException failure) {
            // A missing constructor or a failed invocation becomes one unchecked error for the
            // caller.
            throw new IllegalStateException("Cannot create an item frame protection event on this server", failure);
        }
    }

    /**
     * Reproduce the exact damager and damage cause for every frame while blocking fixed frames.
     */
    public void checkDamagePermission(EntityDamageByEntityEvent original, ItemFrame[][] frames) {
        protectionProbe.set(true);
        try {
            for (ItemFrame[] column : frames) {
                for (ItemFrame frame : column) {
                    if (frame.isFixed()) {
                        throw new IllegalStateException(Language.imageMapEvent.protectedItemFrame);
                    }
                    // The probe keeps the original damager, cause and amount and changes only the
                    // target to this frame.
                    EntityDamageByEntityEvent probe =
                        createDamageProbe(EntityDamageByEntityEvent.class, original, frame);
                    Bukkit.getPluginManager().callEvent(probe);
                    if (probe.isCancelled()) {
                        throw new IllegalStateException(Language.imageMapEvent.protectedItemFrame);
                    }
                }
            }
        } finally {
            protectionProbe.remove();
        }
    }

    /**
     * Same approach as the break probe: either the (damager, target, cause, damage) constructor,
     * or the newer one with the damage source inserted before the damage amount.
     */
    public static <T extends EntityDamageByEntityEvent> T createDamageProbe(
        Class<T> eventType, EntityDamageByEntityEvent original, Entity target) {
        try {
            Method damageSource;
            try {
                damageSource = eventType.getMethod("getDamageSource");
            } catch (NoSuchMethodException legacyApi) {
                return eventType
                    .getConstructor(
                        Entity.class,
                        Entity.class,
                        EntityDamageEvent.DamageCause.class,
                        double.class)
                    .newInstance(
                        original.getDamager(),
                        target,
                        original.getCause(),
                        original.getDamage());
            }
            return eventType
                .getConstructor(
                    Entity.class,
                    Entity.class,
                    EntityDamageEvent.DamageCause.class,
                    damageSource.getReturnType(),
                    double.class)
                .newInstance(
                    original.getDamager(),
                    target,
                    original.getCause(),
                    damageSource.invoke(original),
                    original.getDamage());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(
                "Cannot create an item frame damage protection event on this server", failure);
        }
    }
}
