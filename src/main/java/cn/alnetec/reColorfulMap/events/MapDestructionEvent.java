/*
 * Deletes the stored image files of map artwork when an item entity is destroyed by death, despawn
 * or falling out of the world. register looks up EntityRemoveEvent by name. If it exists, register
 * hooks a MONITOR executor that reads the removal cause reflectively and passes the cause's enum
 * name to removed. removed collects references through ContainedMapArtworks, and delete queues one
 * asynchronous deletion per reference. The pending set prevents concurrent duplicate deletions.
 */
package cn.alnetec.reColorfulMap.events;

import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.Scheduler;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.event.EventException;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityEvent;

/** Removes owned image files only after Minecraft destroys an item entity by an explicit cause. */
public final class MapDestructionEvent implements Listener {
    private final ReColorfulMap plugin;
    private final MapStorage storage;
    /**
     * Holds references whose deletion is scheduled or running. The event thread and async tasks
     * both touch it, hence a concurrent set.
     */
    private final Set<MapStorage.ImageReference> pending = ConcurrentHashMap.newKeySet();

    public MapDestructionEvent(ReColorfulMap plugin) {
        this.plugin = plugin;
        this.storage = plugin.getMapStorage();
    }

    public void register() {
        try {
            // The class is loaded without initialization only to test that it exists. A missing
            // class, a class that is not an EntityEvent, or a missing getCause method disables
            // deletion and keeps the files.
            Class<? extends EntityEvent> eventType = Class.forName(
                            "org.bukkit.event.entity.EntityRemoveEvent", false, plugin.getClass().getClassLoader())
                    .asSubclass(EntityEvent.class);
            register(eventType);
        } catch (ReflectiveOperationException | ClassCastException failure) {
            plugin.getLogger().warning("Automatic artwork deletion is unavailable: this server has no "
                    + "EntityRemoveEvent with an explicit cause. Artwork files will be kept.");
        }
    }

    void register(Class<? extends EntityEvent> eventType) throws NoSuchMethodException {
        // getCause is resolved once at registration, so a server lacking it fails here rather than
        // on every event.
        Method causeMethod = eventType.getMethod("getCause");
        plugin.getServer().getPluginManager().registerEvent(eventType, this, EventPriority.MONITOR,
                (listener, event) -> {
                    // The executor ignores events that are not of the registered type before
                    // making the reflective call.
                    if (!eventType.isInstance(event)) {
                        return;
                    }
                    try {
                        Object cause = causeMethod.invoke(event);
                        // Comparing by constant name keeps this code free of any direct reference
                        // to the cause enum type.
                        if (cause instanceof Enum<?> removalCause) {
                            removed(((EntityEvent) event).getEntity(), removalCause.name());
                        }
                    } catch (ReflectiveOperationException failure) {
                        throw new EventException(failure);
                    }
                }, plugin, true);
    }

    /**
     * Any other cause name returns false, so removed keeps the files.
     */
    public static boolean isDestructionCause(String cause) {
        return "DEATH".equals(cause) || "DESPAWN".equals(cause) || "OUT_OF_WORLD".equals(cause);
    }

    void removed(Entity entity, String cause) {
        if (!isDestructionCause(cause) || !(entity instanceof Item item)) {
            return;
        }
        // Contents are walked only for despawn and void loss; for DEATH only the stack itself is
        // checked.
        boolean includeContents = "DESPAWN".equals(cause) || "OUT_OF_WORLD".equals(cause);
        ContainedMapArtworks.Result result = ContainedMapArtworks.collect(item.getItemStack(), includeContents);
        // Example: a despawned bundle holding two image maps yields two references and two
        // scheduled deletions.
        result.references().forEach(this::delete);
        if (result.truncated()) {
            plugin.getLogger().fine("Destroyed container exceeded artwork traversal limits; unvisited "
                    + "artwork files were kept.");
        }
    }

    private void delete(MapStorage.ImageReference reference) {
        // A reference that is already pending is skipped, so the same artwork reported twice
        // before its deletion finishes is deleted once.
        if (!pending.add(reference)) return;
        try {
            Scheduler.runTaskAsync(() -> {
                try {
                    storage.deleteImage(reference);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING,
                            "Cannot delete destroyed image " + reference.path(), e);
                } finally {
                    // Releasing the reference in finally lets a later destruction of the same
                    // reference schedule again once this attempt ends, whether it succeeded or
                    // failed.
                    pending.remove(reference);
                }
            });
        } catch (RuntimeException failure) {
            // If scheduling itself throws, the reference is released at once so it does not stay
            // pending.
            pending.remove(reference);
            plugin.getLogger().log(Level.WARNING,
                    "Cannot schedule deletion of destroyed image " + reference.path(), failure);
        }
    }
}
