/*
 * Connects Bukkit item-frame events to the artwork wall service. When a player right-clicks a
 * frame with the main hand while holding an image map, the vanilla interaction is cancelled and
 * the service places the image. When a frame holding a tile is broken or damaged, the service is
 * asked to take the wall down. All three handlers run at the highest priority, skip events that
 * are already cancelled, and do nothing while the service reports a protection probe.
 */
package cn.alnetec.reColorfulMap.events;

import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.services.ArtworkWallService;
import cn.alnetec.reColorfulMap.utils.configuration.ConfigurationPart;

import java.util.Objects;

import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.hanging.HangingBreakEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** Hangs an image map on a wall of item frames and takes a complete wall down again. */
public final class ImageMapEvent implements Listener {
    /**
     * These defaults are replaced from the imageMapEvent section of the language file.
     * incompleteItemFrameArray takes two integers, and operationFailed takes one string.
     */
    public static class ImageMapEventText extends ConfigurationPart {
        public String protectedItemFrame = "You are not allowed to change one of these item frames.";
        public String notSupportedDirection = "Image maps can only be hung on walls facing north, south, east or west.";
        public String incompleteItemFrameArray = "This image needs a complete wall of %d x %d item frames; click the bottom-left one.";
        public String unloadedChunk = "Part of the item frame wall is in an unloaded area.";
        public String unownedRegion = "Part of the item frame wall is in another server region.";
        public String operationBusy = "Too many image map operations are running. Please try again shortly.";
        public String mapChanged = "The map or the item frames changed before the operation finished.";
        public String occupiedItemFrame = "Every item frame of the wall must be empty.";
        public String inconsistentItemFrameArray = "These item frames do not hold one complete image.";
        public String imageLoading = "The image is still loading. Please try again in a moment.";
        public String operationFailed = "The image map operation failed: %s";
    }

    private final ReColorfulMap plugin;

    public ImageMapEvent(ReColorfulMap plugin) {
        // A null plugin fails here, when the listener is constructed, rather than on the first
        // event.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /** The clicked frame is the bottom-left frame of the wall. */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEntityEvent event) {
        ArtworkWallService walls = plugin.getArtworkWallService();
        // Bukkit fires this event once for each hand. Without the hand check, the off-hand event
        // for the same click would act on the frame a second time.
        if (walls.isProtectionProbe() || event.getHand() != EquipmentSlot.HAND
                || !(event.getRightClicked() instanceof ItemFrame frame)) return;
        ItemStack held = event.getPlayer().getInventory().getItemInMainHand();
        // Items without an image return here untouched, so ordinary maps and other items still go
        // into the frame the vanilla way.
        if (!MapItemData.hasImage(held)) return;
        // Cancelling the event stops the held map from being put into the clicked frame as an
        // ordinary item, before the service places the wall.
        event.setCancelled(true);
        walls.place(event.getPlayer(), frame, held);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(HangingBreakEvent event) {
        ArtworkWallService walls = plugin.getArtworkWallService();
        if (walls.isProtectionProbe() || !(event.getEntity() instanceof ItemFrame frame)) return;
        // Only a frame whose item resolves to a tile reference is handed on, and the break event
        // itself goes to the service together with that reference.
        ArtworkWallService.tileReference(frame.getItem()).ifPresent(reference -> walls.pickup(event, frame, reference));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        ArtworkWallService walls = plugin.getArtworkWallService();
        if (walls.isProtectionProbe() || !(event.getEntity() instanceof ItemFrame frame)) return;
        // Damage is handled as well as breaking, because hitting a frame can knock its item out
        // while the frame stays up.
        ArtworkWallService.tileReference(frame.getItem()).ifPresent(reference -> walls.pickup(event, frame, reference));
    }
}
