/*
 * Builds the filled-map item for a freshly generated artwork. The item's map meta records a
 * thumbnail reference to the artwork, and its map view comes from the plug-in's view registry for
 * that world, which also receives the thumbnail already held in memory. The nested text section
 * holds the messages for unreadable, disallowed, oversized or damaged images; its placeholders are
 * filled in when a message is sent.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.configuration.ConfigurationPart;

import java.awt.image.BufferedImage;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

/** One filled map showing an artwork's thumbnail; hanging it on a wall of frames places the tiles. */
public final class ImageMapItem extends ItemStack {
    /**
     * These defaults stay in place until Language.load fills them from the imageMapItem section of
     * the language file.
     */
    public static class ImageMapItemText extends ConfigurationPart {
        public String readImageFailed = "The image could not be read. Check that the URL points to a PNG or JPEG image.";
        public String urlNotAllowed = "This image address is not allowed: %s";
        public String imageSizeNotAllowed = "The image is too large. At this scale it may be at most %d x %d pixels.";
        public String imageCorrupt = "The image of this map is missing or damaged.";
    }

    public ImageMapItem(World world, MapStorage.Artwork artwork, BufferedImage thumbnail) {
        super(Material.FILLED_MAP);
        MapStorage.ImageReference reference = MapStorage.ImageReference.thumbnail(artwork.id());
        // The meta is edited and then set back with setItemMeta, because changes to the meta do
        // not reach the item until it is set.
        MapMeta meta = (MapMeta) getItemMeta();
        MapItemData.setReference(meta, reference);
        meta.setMapView(ReColorfulMap.getInstance().getMapViewRegistry().getOrCreate(world, reference, thumbnail));
        setItemMeta(meta);
    }
}
