/*
 * Registers the MapView of each image map with the plugin's map-view registry and preloads its
 * artwork. bind is the single entry point: event handlers, the join scan and bootstrap all route
 * stacks to it, either directly or through bindPlayer, bindInventory and bindEntity. Entity work
 * passes through bindEntityOnOwner. That method runs it at once when the current region owns the
 * entity, and otherwise hands it to the entity's scheduler. Handlers run at MONITOR priority and
 * only read items.
 */
package cn.alnetec.reColorfulMap.events;

import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.XLogger;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;

import io.papermc.paper.event.player.PlayerInventorySlotChangeEvent;
import io.papermc.paper.event.player.PlayerItemFrameChangeEvent;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

/** Binds restored map items through read-only item paths, the player join scan and chunk-entity initialization. */
public final class MapBindingEvent implements Listener {
    private final ReColorfulMap plugin;

    public MapBindingEvent(ReColorfulMap plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Stacks without an image tag stop here. A tagged stack with no parsable reference, or with no
     * MapView, is logged and left unbound.
     */
    public void bind(ItemStack item) {
        if (!MapItemData.hasImage(item)) {
            return;
        }

        Optional<MapStorage.ImageReference> reference = MapItemData.reference(item);
        if (reference.isEmpty()) {
            XLogger.warn("Cannot restore image map with an invalid image_path PDC value.");
            return;
        }

        MapView view = ((MapMeta) item.getItemMeta()).getMapView();
        if (view == null) {
            XLogger.warn("Cannot restore image map without a MapView: %s", reference.get().path());
            return;
        }

        // Pairs the live MapView with the stored reference, then asks the artwork wall service to
        // preload that artwork by UUID.
        plugin.getMapViewRegistry().register(view, reference.get());
        plugin.getArtworkWallService().preload(reference.get().artwork());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        bindPlayer(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventorySlotChange(PlayerInventorySlotChangeEvent event) {
        bind(event.getNewItemStack());
    }

    /**
     * Binds both sides of the opened view plus the cursor, which covers container contents the
     * player has not moved yet.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        bindInventory(event.getView().getTopInventory());
        bindInventory(event.getView().getBottomInventory());
        bind(event.getView().getCursor());
    }

    /**
     * Loaded chunk entities and single added entities both go through bindEntityOnOwner, because
     * the event thread may not own the entity's region.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            bindEntityOnOwner(entity);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityAdd(EntityAddToWorldEvent event) {
        bindEntityOnOwner(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemFrameChange(PlayerItemFrameChangeEvent event) {
        bind(event.getItemStack());
    }

    /**
     * Binds players already online through bindEntityOnOwner, and gives each loaded chunk a task
     * on that chunk's region scheduler.
     */
    public void bootstrap() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            bindEntityOnOwner(player);
        }
        for (World world : plugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                // The coordinates are captured so the task can recheck that the chunk is still
                // loaded when it runs.
                int x = chunk.getX();
                int z = chunk.getZ();
                plugin.getServer().getRegionScheduler().run(plugin, world, x, z, task -> {
                    // A chunk that unloaded, or whose entities are not loaded yet, between
                    // scheduling and running is skipped.
                    if (!world.isChunkLoaded(x, z) || !chunk.isEntitiesLoaded()) {
                        return;
                    }
                    for (Entity entity : chunk.getEntities()) {
                        bindEntityOnOwner(entity);
                    }
                });
            }
        }
    }

    private void bindEntityOnOwner(Entity entity) {
        // Only frames, dropped items, item displays and inventory holders (players included) pass;
        // other entities return without scheduling anything.
        if (!(entity instanceof ItemFrame)
                && !(entity instanceof Item)
                && !(entity instanceof ItemDisplay)
                && !(entity instanceof InventoryHolder)) {
            return;
        }
        if (plugin.getServer().isOwnedByCurrentRegion(entity)) {
            bindEntity(entity);
            return;
        }
        // With a null retired callback, nothing runs if the entity is retired before the task
        // executes.
        entity.getScheduler().run(plugin, task -> bindEntity(entity), null);
    }

    private void bindEntity(Entity entity) {
        if (entity instanceof ItemFrame frame) {
            bind(frame.getItem());
        } else if (entity instanceof Item dropped) {
            bind(dropped.getItemStack());
        } else if (entity instanceof ItemDisplay display) {
            bind(display.getItemStack());
        } else if (entity instanceof Player player) {
            bindPlayer(player);
        } else if (entity instanceof InventoryHolder holder) {
            bindInventory(holder.getInventory());
        }
    }

    private void bindPlayer(Player player) {
        bindInventory(player.getInventory());
        bindInventory(player.getEnderChest());
        bind(player.getItemOnCursor());
    }

    /**
     * Slots from getContents, empty ones included, are passed straight to bind.
     */
    private void bindInventory(Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            bind(item);
        }
    }
}
