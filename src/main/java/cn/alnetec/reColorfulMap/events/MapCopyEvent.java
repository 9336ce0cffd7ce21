/*
 * Blocks the vanilla ways of duplicating an image map, crafting it with blank maps and the
 * cartography table, and points the player to /mapmanage copy instead. Both handlers run at
 * HIGHEST priority, skip events that are already cancelled, cancel the action and send the
 * configured usage text. CopyText holds the player-facing messages, which are read through
 * Language.mapCopy.
 */
package cn.alnetec.reColorfulMap.events;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.utils.configuration.ConfigurationPart;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/** Keeps independent image-map copying represented by {@code /mapmanage copy}. */
public final class MapCopyEvent implements Listener {
    /**
     * Public fields carry the default texts; only usage is read in this file.
     */
    public static class CopyText extends ConfigurationPart {
        public String usage = "Use /mapmanage copy while holding an image map.";
        public String space = "Leave one empty inventory slot for the new map.";
        public String changed = "Copy cancelled because the held map or destination slot changed. The original was kept.";
        public String unavailable = "An image copy is already running or the queue is full. Please wait.";
        public String failed = "The map could not be copied. The original was kept; check the server log.";
        public String uncertain = "The copy result could not be confirmed. Its image files were kept; check your inventory and the server log.";
        public String copied = "An independent copy was added to your inventory.";
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack image = null;
        boolean blankMap = false;
        // Scans the crafting grid. Empty slots are skipped and blank maps set a flag. A second
        // image map, or any other item, ends the check without cancelling.
        for (ItemStack item : event.getInventory().getMatrix()) {
            if (item == null || item.getType().isAir()) continue;
            if (item.getType() == Material.MAP) {
                blankMap = true;
                continue;
            }
            if (image != null || !MapItemData.hasImage(item)) return;
            image = item;
        }
        // Example: one image map with two blank maps is cancelled. A grid holding only the image
        // map passes because blankMap stays false.
        if (image != null && blankMap) {
            event.setCancelled(true);
            player.sendMessage("[ReColorfulMap] " + Language.mapCopy.usage);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCartography(InventoryClickEvent event) {
        // CraftItemEvent is excluded because it extends InventoryClickEvent and onCraft already
        // handles it. Raw slot 2 is the cartography result slot; slot 0 holds the map and slot 1
        // the extra item.
        if (event instanceof CraftItemEvent || event.getRawSlot() != 2 || event.getInventory().getType() != InventoryType.CARTOGRAPHY
                || !(event.getWhoClicked() instanceof Player player)) return;
        ItemStack image = event.getInventory().getItem(0);
        ItemStack paper = event.getInventory().getItem(1);
        // Only a blank map in the extra slot, the cloning combination, is blocked; other
        // cartography uses pass.
        if (MapItemData.hasImage(image) && paper != null && paper.getType() == Material.MAP) {
            event.setCancelled(true);
            player.sendMessage("[ReColorfulMap] " + Language.mapCopy.usage);
        }
    }
}
