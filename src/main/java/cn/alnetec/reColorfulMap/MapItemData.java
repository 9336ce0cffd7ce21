/*
 * Stores and reads an image reference as a string path under one namespaced key in the persistent
 * data of filled map items. Reading parses the string back through
 * MapStorage.ImageReference.parse.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.storage.MapStorage;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Bukkit PersistentDataContainer adapter for ReColorfulMap map metadata.
 */
public final class MapItemData {
    public static final NamespacedKey IMAGE_PATH = new NamespacedKey("re_colorful_map", "image_path");

    private MapItemData() {}

    public static boolean hasImage(ItemStack item) {
        // Tests only that the string is present, so this can be true while reference returns empty
        // for a path that does not parse.
        return item != null
                && item.getType() == Material.FILLED_MAP
                && item.getItemMeta() instanceof MapMeta meta
                && meta.getPersistentDataContainer().has(IMAGE_PATH, PersistentDataType.STRING);
    }

    public static Optional<MapStorage.ImageReference> reference(ItemStack item) {
        // Null items, other materials and items without map metadata have no reference.
        if (item == null || item.getType() != Material.FILLED_MAP || !(item.getItemMeta() instanceof MapMeta meta)) {
            return Optional.empty();
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (!pdc.has(IMAGE_PATH, PersistentDataType.STRING)) return Optional.empty();
        return MapStorage.ImageReference.parse(pdc.get(IMAGE_PATH, PersistentDataType.STRING));
    }

    public static MapStorage.ImageReference requireReference(ItemStack item) throws IOException {
        return reference(item).orElseThrow(() -> new IOException("Missing or invalid image map path"));
    }

    public static void setReference(MapMeta meta, MapStorage.ImageReference reference) {
        Objects.requireNonNull(meta, "meta").getPersistentDataContainer()
                .set(IMAGE_PATH, PersistentDataType.STRING, Objects.requireNonNull(reference, "reference").path());
    }
}
