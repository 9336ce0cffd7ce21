package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.Scheduler;
import cn.alnetec.reColorfulMap.utils.XLogger;

import java.awt.image.BufferedImage;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.jetbrains.annotations.NotNull;

/** Draws one stored image: a tile fills the map, a smaller thumbnail is centred. */
public final class ImageRenderer extends MapRenderer {
    private static final int MAP_SIZE = 128;
    private static final ImageCache CACHE = new ImageCache(256, Scheduler::runTaskAsync,
            (reference, failure) -> XLogger.warn("Cannot read map image %s: %s", reference.path(), failure.getMessage()));

    private final MapStorage storage;
    private final MapStorage.ImageReference reference;

    public ImageRenderer(MapStorage storage, MapStorage.ImageReference reference) {
        this.storage = storage;
        this.reference = reference;
    }

    /** Publishes an already prepared image, so a new map draws without reading it back. */
    public ImageRenderer(MapStorage storage, MapStorage.ImageReference reference, BufferedImage prepared) {
        this(storage, reference);
        CACHE.put(storage, reference, prepared);
    }

    public boolean matches(MapStorage storage, MapStorage.ImageReference reference) {
        return this.storage == storage && this.reference.equals(reference);
    }

    public static void clearCache(MapStorage storage) {
        CACHE.clear(storage);
    }

    @Override
    public void render(@NotNull MapView map, @NotNull MapCanvas canvas, @NotNull Player player) {
        if (storage.isDeleted(reference)) return;
        // Nothing is drawn until the background read has finished.
        BufferedImage image = CACHE.getOrRequest(storage, reference);
        if (image == null) return;
        canvas.drawImage((MAP_SIZE - image.getWidth()) / 2, (MAP_SIZE - image.getHeight()) / 2, image);
    }
}
