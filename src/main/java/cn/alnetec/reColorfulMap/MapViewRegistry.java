/*
 * Keeps one Bukkit map view per world UID and image reference, creating a view through
 * Bukkit.createMap on first use. attach ensures that a view carries a matching ImageRenderer, and
 * records each view it handles in an identity map so that clear can strip those renderers later.
 * Locks are taken in the order registry, then view.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.storage.MapStorage;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Creates and reuses one Bukkit map view per artwork and world, and attaches the
 * matching image renderer to it.
 */
public final class MapViewRegistry {
    private final MapStorage storage;

    private record Key(UUID world, MapStorage.ImageReference reference) {
    }

    private final Map<Key, MapView> views = new HashMap<>();
    /**
     * Identity keyed, so each MapView object is tracked separately whatever its equals does.
     */
    private final Map<MapView, MapStorage.ImageReference> attached = new IdentityHashMap<>();

    public MapViewRegistry(MapStorage storage) {
        this.storage = Objects.requireNonNull(storage);
    }

    /**
     * Throws for a deleted artwork rather than creating a view for it.
     */
    public synchronized MapView getOrCreate(World world, MapStorage.ImageReference reference, BufferedImage prepared) {
        Objects.requireNonNull(world, "world");
        if (storage.isDeleted(reference.artwork())) {
            throw new IllegalStateException("Artwork was deleted: " + reference.artwork());
        }
        Key key = new Key(world.getUID(), reference);
        MapView view = views.get(key);
        if (view == null) {
            view = Bukkit.createMap(world);
            views.put(key, view);
        }
        // Runs for existing views too, so a view that lost its renderer gets a new one.
        attach(view, reference, prepared);
        return view;
    }

    public void register(ItemStack item) {
        MapItemData.reference(item).ifPresent(reference -> {
            // The cast holds because reference is present only for items whose metadata is a
            // MapMeta.
            MapView view = ((MapMeta) item.getItemMeta()).getMapView();
            if (view != null) register(view, reference);
        });
    }

    public synchronized void register(MapView view, MapStorage.ImageReference reference) {
        World world = view.getWorld();
        if (world != null && !storage.isDeleted(reference.artwork())) {
            // A view without a world, or one for a deleted artwork, is attached but not indexed.
            // putIfAbsent keeps the first view per key, which getOrCreate then returns.
            views.putIfAbsent(new Key(world.getUID(), reference), view);
        }
        attach(view, reference, null);
    }

    /**
     * Returns once a matching ImageRenderer exists. Otherwise every renderer on the view is
     * removed and one ImageRenderer is added, using the prepared image when one is given.
     */
    private void attach(MapView view, MapStorage.ImageReference reference, BufferedImage prepared) {
        synchronized (view) {
            attached.put(view, reference);
            // Copied so renderers can be removed while iterating.
            List<MapRenderer> existing = List.copyOf(view.getRenderers());
            for (MapRenderer renderer : existing) {
                if (renderer instanceof ImageRenderer image && image.matches(storage, reference)) return;
            }
            for (MapRenderer renderer : existing) view.removeRenderer(renderer);
            view.addRenderer(prepared == null
                    ? new ImageRenderer(storage, reference)
                    : new ImageRenderer(storage, reference, prepared));
        }
    }

    public synchronized void clear() {
        for (Map.Entry<MapView, MapStorage.ImageReference> entry : attached.entrySet()) {
            MapView view = entry.getKey();
            synchronized (view) {
                for (MapRenderer renderer : List.copyOf(view.getRenderers())) {
                    // Only renderers matching the recorded reference are removed; any others on
                    // the view stay.
                    if (renderer instanceof ImageRenderer image && image.matches(storage, entry.getValue())) {
                        view.removeRenderer(renderer);
                    }
                }
            }
        }
        attached.clear();
        views.clear();
        ImageRenderer.clearCache(storage);
    }
}
