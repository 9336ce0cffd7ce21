/*
 * Gives a player one copy of the map in their main hand by asking the artwork copy service for it.
 * The copy goes into the first empty storage slot, which is found before the request is made. The
 * held slot index, the target slot and a clone of the held item are captured, so the same
 * readiness check guards both the queued request and the final placement. The callback returns
 * true only when the copy was placed.
 */
package cn.alnetec.reColorfulMap.commands;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.services.ArtworkCopyService;

import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class CopyMap {
    private CopyMap() {}

    public static void copy(Player player, ArtworkCopyService copies) {
        PlayerInventory inventory = player.getInventory();
        ItemStack held = inventory.getItemInMainHand();
        if (MapItemData.reference(held).isEmpty()) {
            message(player, Language.mapCopy.usage);
            return;
        }

        // Picks the lowest-index empty storage slot; -1 means there is none, as in a full
        // inventory.
        int empty = -1;
        ItemStack[] contents = inventory.getStorageContents();
        for (int i = 0; i < contents.length; i++) {
            if (empty(contents[i])) {
                empty = i;
                break;
            }
        }
        if (empty < 0) {
            message(player, Language.mapCopy.space);
            return;
        }

        int destination = empty;
        int selected = inventory.getHeldItemSlot();
        // Cloned so the readiness check compares against the item as it was when the command ran.
        ItemStack source = held.clone();
        // The copy is only handed out while the player still holds the same map and the target slot is still free.
        BooleanSupplier ready = () -> player.isOnline()
                && inventory.getHeldItemSlot() == selected
                && source.equals(inventory.getItemInMainHand())
                && empty(inventory.getItem(destination));
        boolean queued = copies.copy(player, source, 1, ready, created -> {
            // Checked again because the player may have switched slots, changed the held map or
            // filled the target slot after the request was queued; exactly one created item is
            // accepted.
            if (!ready.getAsBoolean() || created.size() != 1) {
                message(player, Language.mapCopy.changed);
                return false;
            }
            try {
                inventory.setItem(destination, created.get(0));
                player.updateInventory();
            } catch (RuntimeException failure) {
                // If placing fails, the slot is cleared so no partial copy is left; if clearing
                // also fails, the first failure is rethrown with the second attached.
                try {
                    inventory.setItem(destination, null);
                    player.updateInventory();
                } catch (RuntimeException rollbackFailure) {
                    if (rollbackFailure != failure) {
                        failure.addSuppressed(rollbackFailure);
                    }
                    throw failure;
                }
                message(player, Language.mapCopy.failed);
                return false;
            }
            // An exception from the confirmation message is swallowed so it cannot turn a
            // completed placement into a false result.
            try {
                message(player, Language.mapCopy.copied);
            } catch (RuntimeException ignored) {
            }
            return true;
        });
        if (!queued) {
            message(player, Language.mapCopy.unavailable);
        }
    }

    /**
     * Null, air or a non-positive amount all count as an empty slot.
     */
    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static void message(Player player, String message) {
        player.sendMessage("[ReColorfulMap] " + message);
    }
}
