/*
 * Places an image-map artwork across a grid of item frames and takes a finished wall back as one
 * recovered map item. Each operation splits its work: entity and world checks and changes run on
 * server threads, and storage reads run on a background executor. Placement runs place, then
 * preparePlacement in the background, then createPlacement, finishPlacement and commitPlacement
 * back on the player's thread. Pickup runs preparePickup during the event, then prepareRecovery in
 * the background, then finishRecovery and recover on a server thread. A 64-permit semaphore and
 * two pending-key sets limit work in flight, and frame edits are snapshotted first so a failure
 * can be rolled back.
 */
package cn.alnetec.reColorfulMap.services;

import cn.alnetec.reColorfulMap.ImageMapItem;
import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.Notification;
import cn.alnetec.reColorfulMap.utils.SafeMessageFormat;
import cn.alnetec.reColorfulMap.utils.Scheduler;
import cn.alnetec.reColorfulMap.utils.XLogger;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapView;

public final class ArtworkWallService implements AutoCloseable {
    /**
     * Read once when the class loads; onPickupThread uses it to choose the frame's own scheduler
     * when a pickup has no player.
     */
    private static final boolean FOLIA = ArtworkWallGeometry.isFolia();
    private final ArtworkProtection protection = new ArtworkProtection();
    /**
     * These 64 permits cover placements and pickups together; each acquired permit is held until
     * completePlacement or completePickup removes the matching key.
     */
    private final Semaphore operations = new Semaphore(64);
    /**
     * Keyed by player id, so a second place call from the same player while one is pending returns
     * silently.
     */
    private final Set<UUID> pendingPlacements = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by artwork id, so breaking two tiles of the same wall starts only one recovery.
     */
    private final Set<UUID> pendingPickups = ConcurrentHashMap.newKeySet();
    /**
     * Ids with a metadata read queued or running, so preload submits at most one read per artwork
     * at a time.
     */
    private final Set<UUID> preloading = ConcurrentHashMap.newKeySet();
    /**
     * The artwork field is null when place builds this record; preparePlacement fills it by
     * building a copy after the background read.
     */
    private record Placement(UUID playerId, Player player, ItemFrame originFrame, Location origin,
                             BlockFace facing, World world, ItemStack held, MapStorage store,
                             UUID artworkId, MapStorage.Artwork artwork) {}
    /**
     * Exactly one of hanging and damage is non-null, depending on which pickup overload created
     * the record.
     */
    private record Pickup(ItemFrame clicked, Location location, BlockFace facing,
                          MapStorage.ImageReference reference, MapStorage.Artwork artwork,
                          Player player, HangingBreakEvent hanging,
                          EntityDamageByEntityEvent damage, boolean dropFrame) {}
    /**
     * Holds the System.nanoTime of the last failed metadata read per artwork, in insertion order;
     * all access synchronizes on the map itself.
     */
    private final Map<UUID, Long> unavailableMetadata = new LinkedHashMap<>();
    private final ReColorfulMap plugin;
    private final Executor background;
    private final ThreadPoolExecutor ownedExecutor;
    /**
     * Volatile so background tasks and scheduled callbacks see a close made on another thread.
     */
    private volatile boolean closed;

    /**
     * The default service uses a dedicated daemon executor for file reads.
     *
     * @param plugin the owning plugin
     */
    public ArtworkWallService(ReColorfulMap plugin) {
        this.plugin = Objects.requireNonNull(plugin);
        // Two threads and a queue of 64; AbortPolicy makes execute throw
        // RejectedExecutionException when both are full, which callers catch and reportFailure
        // turns into the busy message.
        ownedExecutor = new ThreadPoolExecutor(
                2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64),
                task -> {
                    Thread thread = new Thread(task, "ReColorfulMap-wall-files");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        // Lets even the two core threads end after 30 idle seconds, so an unused service keeps no
        // threads alive.
        ownedExecutor.allowCoreThreadTimeOut(true);
        background = ownedExecutor;
    }

    /**
     * Uses the given executor for background work.
     *
     * @param plugin the owning plugin
     * @param background executor used for file I/O; entity and world changes still stay on server threads
     */
    public ArtworkWallService(ReColorfulMap plugin, Executor background) {
        this.plugin = Objects.requireNonNull(plugin);
        this.background = Objects.requireNonNull(background);
        // A null value marks a caller-supplied executor, which close leaves running.
        ownedExecutor = null;
    }

    public boolean isProtectionProbe() { return protection.isProbe(); }

    /**
     * Warms the storage cache in the background; it is skipped when the metadata is already
     * cached, failed within the last 30 seconds, or is already being read.
     */
    public void preload(UUID artwork) {
        if (closed || storage().cachedArtwork(artwork).isPresent() || metadataUnavailable(artwork))
            return;
        if (!preloading.add(artwork))
            return;
        try {
            background.execute(() -> {
                try {
                    if (!closed) storage().artwork(artwork);
                } catch (Exception failure) {
                    synchronized (unavailableMetadata) {
                        unavailableMetadata.put(artwork, System.nanoTime());
                        // Oldest entries go first; for example, at 4097 entries the
                        // earliest-inserted id is removed, leaving 4096.
                        while (unavailableMetadata.size() > 4096)
                            unavailableMetadata.remove(unavailableMetadata.keySet().iterator().next());
                    }
                    XLogger.warn("Cannot read artwork metadata %s: %s", artwork, failure.getMessage());
                } finally { preloading.remove(artwork); }
            });
        } catch (RejectedExecutionException full) {
            // The marker is dropped when the queue rejects the task, so a later call can try
            // again.
            preloading.remove(artwork);
        }
    }

    /**
     * Example: a failure recorded at t is reported at t+10s, but at t+31s the entry is removed and
     * false is returned, allowing a new read.
     */
    private boolean metadataUnavailable(UUID artwork) {
        synchronized (unavailableMetadata) {
            Long failure = unavailableMetadata.get(artwork);
            if (failure == null) return false;
            if (System.nanoTime() - failure < TimeUnit.SECONDS.toNanos(30)) return true;
            unavailableMetadata.remove(artwork);
            return false;
        }
    }

    private void completePlacement(UUID player) {
        // The permit is released only by the call that actually removes the key, so repeated
        // completion calls for the same player release it at most once.
        if (pendingPlacements.remove(player)) operations.release();
    }

    private void completePickup(UUID artwork) {
        if (pendingPickups.remove(artwork)) operations.release();
    }

    @Override
    public void close() {
        // Set first so queued tasks and scheduled callbacks see the flag and stop before touching
        // frames.
        closed = true;
        if (ownedExecutor != null) ownedExecutor.shutdownNow();
        pendingPlacements.clear();
        pendingPickups.clear();
        preloading.clear();
        synchronized (unavailableMetadata) { unavailableMetadata.clear(); }
    }

    /**
     * Runs on the player's thread: it claims the player's slot and a permit, requires a thumbnail
     * reference, then hands the metadata read to the background executor.
     */
    public void place(Player player, ItemFrame clicked, ItemStack held) {
        if (closed || !pendingPlacements.add(player.getUniqueId()))
            return;
        if (!operations.tryAcquire()) {
            pendingPlacements.remove(player.getUniqueId());
            // When 64 operations are already running, the slot is given back and only a busy
            // message is shown.
            reportFailure(player, new IllegalStateException(Language.imageMapEvent.operationBusy));
            return;
        }
        try {
            MapStorage.ImageReference reference = MapItemData.requireReference(held);
            // Only a thumbnail reference, the single-item form of an artwork, can be placed; a
            // tile item is rejected as corrupt.
            if (!reference.thumbnail()) throw new IllegalStateException(Language.imageMapItem.imageCorrupt);
            plugin.getMapViewRegistry().register(held);
            // Clones of the location and held stack are kept so later stages can detect a moved
            // frame or a changed hand.
            Placement placement = new Placement(player.getUniqueId(), player, clicked,
                    clicked.getLocation().clone(), clicked.getFacing(), clicked.getWorld(), held.clone(),
                    storage(), reference.artwork(), null);
            // A rejected execute lands in the catch below, which frees the slot and permit.
            background.execute(() -> preparePlacement(placement));
        } catch (Exception failure) {
            completePlacement(player.getUniqueId());
            reportFailure(player, failure);
        }
    }

    /**
     * Runs on the background executor; any failure here is reported on the player's thread, which
     * also frees the slot.
     */
    private void preparePlacement(Placement request) {
        try {
            if (closed) return;
            MapStorage.Artwork artwork = request.store().artwork(request.artworkId());
            request.store().validateArtwork(artwork);
            Placement prepared = new Placement(request.playerId(), request.player(), request.originFrame(),
                    request.origin(), request.facing(), request.world(), request.held(), request.store(),
                    request.artworkId(), artwork);
            onPlayerThread(prepared, () -> createPlacement(prepared));
        } catch (Exception failure) { failOnPlayerThread(request, failure); }
    }

    /**
     * Failures before finishPlacement are reported here; finishPlacement handles its own failures
     * and always frees the slot.
     */
    private void createPlacement(Placement placement) {
        try {
            ItemFrame[][] frames = placementFrames(placement);
            protection.checkPlacementPermission(placement.player(), frames);
            // The wall is checked again after the permission check and the result discarded,
            // because only its exceptions matter here.
            placementFrames(placement);
            ItemStack[][] tiles = createTiles(placement);
            finishPlacement(placement, tiles);
        } catch (Exception failure) {
            finishFailure(placement, failure);
        }
    }

    /**
     * Checks the frames and permission once more on fresh frames just before writing; the finally
     * block frees the slot whether the commit succeeds or fails.
     */
    private void finishPlacement(Placement placement, ItemStack[][] tiles) {
        try {
            ItemFrame[][] frames = placementFrames(placement);
            protection.checkPlacementPermission(placement.player(), frames);
            placementFrames(placement);
            commitPlacement(placement, frames, tiles);
        } catch (Exception failure) {
            reportFailure(placement.player(), failure);
        } finally { completePlacement(placement.playerId()); }
    }

    /**
     * These are the preconditions shared by every placement stage; any of them can throw, and the
     * frame matrix returned is columns by rows and all empty.
     */
    private ItemFrame[][] placementFrames(Placement placement) throws Exception {
        if (closed) throw new IllegalStateException("The plugin is shutting down.");
        if (placement.store().isDeleted(placement.artwork().id()))
            throw new IllegalStateException(Language.imageMapItem.imageCorrupt);
        ArtworkWallGeometry.requireOwned(placement.origin());
        ItemFrame origin = placement.originFrame();
        // The origin frame must still be valid at the same location and facing, the player must be
        // in the same world, and the main hand must still equal the captured stack.
        if (!origin.isValid() || !placement.origin().equals(origin.getLocation()) ||
                origin.getFacing() != placement.facing() ||
                placement.player().getWorld() != placement.world() ||
                !placement.held().equals(placement.player().getInventory().getItemInMainHand()))
            throw new IllegalStateException(Language.imageMapEvent.mapChanged);
        ItemFrame[][] frames = ArtworkWallGeometry.getItemFrameMatrix(origin,
                placement.artwork().columns(), placement.artwork().rows());
        requireEmpty(frames);
        return frames;
    }

    /**
     * Writes the tiles and takes one item from the hand. Example: a held amount of 3 leaves 2,
     * while an amount of 1 leaves the hand as AIR.
     */
    private void commitPlacement(Placement placement, ItemFrame[][] frames, ItemStack[][] tiles) throws Exception {
        Player player = placement.player();
        ItemStack held = placement.held();
        FrameSnapshot[][] before = null;
        boolean handChanged = false;
        try {
            placementFrames(placement);
            requireEmpty(frames);
            // The snapshot is taken after the checks and before the first write, so before stays
            // null unless frames may have changed.
            before = snapshot(frames);
            for (int x = 0; x < frames.length; x++)
                for (int y = 0; y < frames[x].length; y++) {
                    frames[x][y].setItem(tiles[x][y], false);
                    // The rotation is reset so each tile appears unrotated at its grid position.
                    frames[x][y].setRotation(Rotation.NONE);
                }
            ItemStack remaining = held.clone();
            remaining.setAmount(held.getAmount() - 1);
            // Set before the hand is changed, so a failure inside setItemInMainHand still puts the
            // original stack back.
            handChanged = true;
            player.getInventory().setItemInMainHand(remaining.getAmount() == 0 ?
                    new ItemStack(Material.AIR) : remaining);
        } catch (Exception failure) {
            if (before != null) restore(frames, before);
            if (handChanged) {
                try { player.getInventory().setItemInMainHand(held); }
                catch (Exception restoreFailure) {
                    failure.addSuppressed(restoreFailure);
                    XLogger.err("Failed to restore held image map for %s: %s",
                            player.getName(), restoreFailure.getMessage());
                }
            }
            // Rethrown so finishPlacement reports it after the rollback.
            throw failure;
        }
    }

    /**
     * Schedules the task on the player's scheduler and gives Scheduler.runTask a second runnable
     * that frees the slot; a closed service or a scheduling error frees it at once.
     */
    private void onPlayerThread(Placement placement, Runnable task) {
        try {
            if (closed) { completePlacement(placement.playerId()); return; }
            Scheduler.runTask(placement.player(), task,
                    () -> completePlacement(placement.playerId()));
        } catch (Exception failure) {
            completePlacement(placement.playerId());
            XLogger.warn("Cannot finish image map placement: %s", failure.getMessage());
        }
    }

    private void failOnPlayerThread(Placement placement, Exception failure) {
        onPlayerThread(placement, () -> finishFailure(placement, failure));
    }

    private void finishFailure(Placement placement, Exception failure) {
        try { reportFailure(placement.player(), failure); }
        finally { completePlacement(placement.playerId()); }
    }

    /**
     * Builds one filled map per cell: tiles[x][y] gets reference tile(id, x, y) and a map view
     * from the registry for the placement world. Example: a 2×3 artwork yields six stacks,
     * tiles[0][0] through tiles[1][2].
     */
    private ItemStack[][] createTiles(Placement placement) throws Exception {
        MapStorage.Artwork artwork = placement.artwork();
        ItemStack[][] tiles = new ItemStack[artwork.columns()][artwork.rows()];
        for (int x = 0; x < artwork.columns(); x++)
            for (int y = 0; y < artwork.rows(); y++) {
                ItemStack tile = new ItemStack(Material.FILLED_MAP);
                MapMeta meta = (MapMeta) tile.getItemMeta();
                MapStorage.ImageReference reference = MapStorage.ImageReference.tile(artwork.id(), x, y);
                MapView view = plugin.getMapViewRegistry().getOrCreate(
                        placement.world(), reference, null);
                meta.setMapView(view);
                MapItemData.setReference(meta, reference);
                tile.setItemMeta(meta); tiles[x][y] = tile;
            }
        return tiles;
    }

    public void pickup(HangingBreakEvent event, ItemFrame clicked, MapStorage.ImageReference reference) {
        // The player is known only when the event is a HangingBreakByEntityEvent whose remover is
        // a Player; otherwise no one is messaged and the frame may drop.
        Player player = event instanceof HangingBreakByEntityEvent byEntity
                && byEntity.getRemover() instanceof Player p ? p : null;
        preparePickup(event, null, clicked, reference, player);
    }

    public void pickup(EntityDamageByEntityEvent event, ItemFrame clicked, MapStorage.ImageReference reference) {
        // The player is known only when the damager is a Player.
        preparePickup(null, event, clicked, reference,
                event.getDamager() instanceof Player p ? p : null);
    }

    /**
     * Runs during the event. Deleted artworks and incomplete walls leave the event alone, while a
     * complete wall cancels it and moves the thumbnail read to the background.
     */
    private void preparePickup(HangingBreakEvent hanging, EntityDamageByEntityEvent damage,
                               ItemFrame clicked, MapStorage.ImageReference reference, Player player) {
        if (closed) { cancel(hanging, damage); return; }
        if (storage().isDeleted(reference.artwork())) return;
        MapStorage.Artwork artwork = storage().cachedArtwork(reference.artwork()).orElse(null);
        if (artwork == null) {
            // Recently failed metadata lets the break proceed normally; otherwise the break is
            // cancelled, a load is started, and the player is asked to wait.
            if (metadataUnavailable(reference.artwork())) return;
            cancel(hanging, damage); preload(reference.artwork());
            reportFailure(player, new IllegalStateException(Language.imageMapEvent.imageLoading));
            return;
        }
        try {
            ItemFrame[][] frames = completePickupFrames(clicked, reference, artwork);
            if (frames == null) return;
            // Cancelled before the pending check, so a second hit on a wall already being
            // recovered is blocked too.
            cancel(hanging, damage);
            if (!pendingPickups.add(artwork.id())) return;
            if (!operations.tryAcquire()) {
                pendingPickups.remove(artwork.id());
                throw new IllegalStateException(Language.imageMapEvent.operationBusy);
            }
            try {
                if (hanging != null) protection.checkBreakPermission(hanging, frames);
                else protection.checkDamagePermission(damage, frames);
                for (ItemFrame[] column : frames) for (ItemFrame frame : column)
                    plugin.getMapViewRegistry().register(frame.getItem());
                // The frame item drops only for break events, never for a creative player, and not
                // when doEntityDrops is explicitly false; a null rule value counts as allowed.
                boolean dropFrame = hanging != null && (player == null ||
                        player.getGameMode() != GameMode.CREATIVE) &&
                        !Boolean.FALSE.equals(clicked.getWorld().getGameRuleValue(GameRule.DO_ENTITY_DROPS));
                Pickup pickup = new Pickup(clicked, clicked.getLocation().clone(), clicked.getFacing(),
                        reference, artwork, player, hanging, damage, dropFrame);
                background.execute(() -> prepareRecovery(pickup));
            } catch (Exception failure) { completePickup(artwork.id()); throw failure; }
        } catch (Exception failure) { cancel(hanging, damage); reportFailure(player, failure); }
    }

    private static void cancel(HangingBreakEvent hanging, EntityDamageByEntityEvent damage) {
        // The caller passes exactly one non-null event, so damage is non-null whenever hanging is
        // null.
        if (hanging != null) hanging.setCancelled(true); else damage.setCancelled(true);
    }

    /**
     * Runs on the background executor; both success and failure go back to a server thread, where
     * a failure also frees the artwork's slot.
     */
    private void prepareRecovery(Pickup pickup) {
        try {
            if (closed) return;
            BufferedImage thumbnail = storage().read(
                    MapStorage.ImageReference.thumbnail(pickup.artwork().id()));
            onPickupThread(pickup, () -> finishRecovery(pickup, thumbnail));
        } catch (Exception failure) {
            onPickupThread(pickup, () -> {
                completePickup(pickup.artwork().id());
                reportFailure(pickup.player(), failure);
            });
        }
    }

    private void onPickupThread(Pickup pickup, Runnable operation) {
        // This runnable frees the slot when the operation cannot run; on Folia a null result from
        // the frame's scheduler means nothing was scheduled, so it is called directly.
        Runnable retired = () -> completePickup(pickup.artwork().id());
        if (closed) { retired.run(); return; }
        try {
            // Without a player on Folia, run on the scheduler of the clicked frame.
            if (pickup.player() != null) Scheduler.runTask(pickup.player(), operation, retired);
            else if (FOLIA) {
                if (pickup.clicked().getScheduler().run(plugin, task -> operation.run(), retired) == null)
                    retired.run();
            } else {
                Scheduler.runTask(operation);
            }
        } catch (Exception failure) {
            retired.run();
            XLogger.warn("Cannot finish image map pickup: %s", failure.getMessage());
        }
    }

    /**
     * Repeats every check on the server thread before recovering, because the wall, storage or
     * permissions may have changed during the background read; the finally block always frees the
     * slot.
     */
    private void finishRecovery(Pickup pickup, BufferedImage thumbnail) {
        try {
            if (closed || storage().isDeleted(pickup.artwork().id()))
                throw new IllegalStateException(Language.imageMapItem.imageCorrupt);
            ArtworkWallGeometry.requireOwned(pickup.location());
            if (!pickup.clicked().isValid() || !pickup.location().equals(pickup.clicked().getLocation()) ||
                    pickup.facing() != pickup.clicked().getFacing())
                throw new IllegalStateException(Language.imageMapEvent.mapChanged);
            ItemFrame[][] frames = pickupFrames(pickup.clicked(), pickup.reference(), pickup.artwork());
            if (pickup.hanging() != null) protection.checkBreakPermission(pickup.hanging(), frames);
            else protection.checkDamagePermission(pickup.damage(), frames);
            // Check the wall again after the protection check before recovering it.
            frames = pickupFrames(pickup.clicked(), pickup.reference(), pickup.artwork());
            if (storage().isDeleted(pickup.artwork().id()))
                throw new IllegalStateException(Language.imageMapItem.imageCorrupt);
            recover(pickup, frames, thumbnail);
        } catch (Exception failure) {
            reportFailure(pickup.player(), failure);
        } finally { completePickup(pickup.artwork().id()); }
    }

    /**
     * Returns null when the wall for the artwork is incomplete, so the event is left alone.
     * A frame area that is not owned by the current thread is rethrown.
     */
    private static ItemFrame[][] completePickupFrames(ItemFrame clicked, MapStorage.ImageReference reference,
                                                      MapStorage.Artwork artwork) {
        // A frame area not owned by this thread is rethrown so preparePickup cancels and reports
        // it, instead of letting the break go through.
        try { return pickupFrames(clicked, reference, artwork); }
        catch (ArtworkWallGeometry.UnavailableFrameAreaException unavailable) { throw unavailable; }
        catch (Exception incomplete) { return null; }
    }

    private static ItemFrame[][] pickupFrames(ItemFrame clicked, MapStorage.ImageReference reference,
                                              MapStorage.Artwork artwork) throws Exception {
        // The origin is derived from the clicked frame's location and facing, its tile x and y,
        // and the row count; the whole matrix must then hold the artwork's tiles.
        Location origin = ArtworkWallGeometry.originLocation(clicked.getLocation(),
                clicked.getFacing(), reference.x(), reference.y(), artwork.rows());
        ItemFrame originFrame = ArtworkWallGeometry.getItemFrame(origin, clicked.getFacing());
        if (originFrame == null)
            throw new IllegalStateException(Language.imageMapEvent.inconsistentItemFrameArray);
        ItemFrame[][] frames = ArtworkWallGeometry.getItemFrameMatrix(
                originFrame, artwork.columns(), artwork.rows());
        requireMatching(frames, artwork);
        return frames;
    }

    /**
     * Empties every frame, drops the recovered map, and for break events removes the clicked
     * frame, dropping an item-frame item when dropFrame is set. On failure the drops are removed
     * and the frames restored before rethrowing.
     */
    private static void recover(Pickup pickup, ItemFrame[][] frames,
                                BufferedImage thumbnail) throws Exception {
        ItemFrame clicked = pickup.clicked();
        requireMatching(frames, pickup.artwork());
        ImageMapItem recovered = new ImageMapItem(clicked.getWorld(), pickup.artwork(), thumbnail);
        FrameSnapshot[][] before = snapshot(frames);
        Item dropped = null;
        Item frameDrop = null;
        try {
            for (ItemFrame[] column : frames) for (ItemFrame frame : column)
                frame.setItem(new ItemStack(Material.AIR), false);
            dropped = clicked.getWorld().dropItemNaturally(clicked.getLocation(), recovered);
            if (!dropped.isValid()) throw new IllegalStateException("The recovered map could not be dropped.");
            if (pickup.hanging() != null) {
                if (pickup.dropFrame()) {
                    frameDrop = clicked.getWorld().dropItemNaturally(clicked.getLocation(),
                    new ItemStack(clicked instanceof GlowItemFrame ? Material.GLOW_ITEM_FRAME : Material.ITEM_FRAME));
                    if (!frameDrop.isValid()) throw new IllegalStateException("The empty item frame could not be dropped.");
                }
                // Only break events remove the frame entity; damage events leave the emptied
                // frames hanging.
                clicked.remove();
            }
        } catch (Exception failure) {
            removeRollbackDrop(frameDrop, failure);
            removeRollbackDrop(dropped, failure);
            restore(frames, before);
            throw failure;
        }
    }

    /**
     * A failed removal is attached as suppressed to the original failure, so the rest of the
     * rollback still runs.
     */
    private static void removeRollbackDrop(Item dropped, Exception failure) {
        if (dropped == null) return;
        try { dropped.remove(); }
        catch (Exception removeFailure) { failure.addSuppressed(removeFailure); }
    }

    public static Optional<MapStorage.ImageReference> tileReference(ItemStack item) {
        // Empty for items without a reference and for thumbnail references, so only tile
        // references pass.
        return MapItemData.reference(item).filter(reference -> !reference.thumbnail());
    }

    /**
     * Example: frames[1][0] must hold tile(id, 1, 0); a thumbnail reference, another artwork or
     * another position all give false.
     */
    public static boolean isExpectedTile(MapStorage.ImageReference reference,
                                         MapStorage.Artwork artwork, int x, int y) {
        return reference != null && !reference.thumbnail() &&
                reference.artwork().equals(artwork.id()) && reference.x() == x && reference.y() == y;
    }

    /**
     * Every frame must be owned, valid and hold the tile matching its own index; the first
     * mismatch throws.
     */
    private static void requireMatching(ItemFrame[][] frames, MapStorage.Artwork artwork) {
        for (int x = 0; x < frames.length; x++)
            for (int y = 0; y < frames[x].length; y++) {
                ItemFrame frame = frames[x][y];
                ArtworkWallGeometry.requireOwned(frame.getLocation());
                if (!frame.isValid() || !isExpectedTile(tileReference(frame.getItem()).orElse(null),
                        artwork, x, y))
                    throw new IllegalStateException(Language.imageMapEvent.inconsistentItemFrameArray);
            }
    }

    /**
     * Fixed frames count as occupied, so placement never writes into them.
     */
    private static void requireEmpty(ItemFrame[][] frames) {
        for (ItemFrame[] column : frames) for (ItemFrame frame : column) {
            ArtworkWallGeometry.requireOwned(frame.getLocation());
            if (!frame.isValid() || frame.isFixed() || !frame.getItem().getType().isAir())
                throw new IllegalStateException(Language.imageMapEvent.occupiedItemFrame);
        }
    }

    /**
     * Stores a cloned item together with the rotation, so restore can put a frame back exactly as
     * it was.
     */
    private record FrameSnapshot(ItemStack item, Rotation rotation) {}

    private static FrameSnapshot[][] snapshot(ItemFrame[][] frames) {
        FrameSnapshot[][] result = new FrameSnapshot[frames.length][];
        for (int x = 0; x < frames.length; x++) {
            result[x] = new FrameSnapshot[frames[x].length];
            for (int y = 0; y < frames[x].length; y++)
                result[x][y] = new FrameSnapshot(frames[x][y].getItem().clone(), frames[x][y].getRotation());
        }
        return result;
    }

    /**
     * A failure on one frame is logged and the loop moves on to the rest.
     */
    private static void restore(ItemFrame[][] frames, FrameSnapshot[][] before) {
        for (int x = 0; x < frames.length; x++)
            for (int y = 0; y < frames[x].length; y++) {
                try {
                    frames[x][y].setItem(before[x][y].item(), false);
                    frames[x][y].setRotation(before[x][y].rotation());
                } catch (Exception failure) {
                    XLogger.err("Failed to restore item frame %s: %s",
                            frames[x][y].getUniqueId(), failure.getMessage());
                }
            }
    }

    /**
     * Pickup stages call this each time, while placement uses the store captured in its Placement.
     */
    private MapStorage storage() { return plugin.getMapStorage(); }

    private void reportFailure(Player player, Exception failure) {
        // A rejected task is shown as the busy text; any other failure's message is formatted into
        // operationFailed, always logged, and sent only when a player is known.
        String detail = failure instanceof RejectedExecutionException ?
                Language.imageMapEvent.operationBusy : failure.getMessage();
        String message = SafeMessageFormat.format(plugin.getLogger(),
                Language.imageMapEvent.operationFailed, detail);
        if (player != null) Notification.error(player, message);
        XLogger.warn(message);
    }
}
