// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import io.papermc.paper.event.player.PlayerInventorySlotChangeEvent;
import java.util.Arrays;
import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Inventories keep their own plain copies; getItem hands out the stored stack itself, like a server's mirror. */
final class Inventories {
    private Inventories() {}

    static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    static class Inv implements Inventory {
        final ItemStack[] slots;
        private final InventoryType type;
        final InventoryHolder holder;

        Inv(InventoryType type, int size, InventoryHolder holder) {
            this.type = type;
            this.slots = new ItemStack[size];
            this.holder = holder;
        }

        int storageSize() { return slots.length; }

        void changed(int slot, ItemStack old) {}

        @Override public int getSize() { return slots.length; }
        @Override public synchronized ItemStack getItem(int index) { return empty(slots[index]) ? null : slots[index]; }

        @Override
        public void setItem(int index, ItemStack item) {
            ItemStack old;
            synchronized (this) {
                old = slots[index];
                slots[index] = empty(item) ? null : new ItemStack(item);
            }
            changed(index, old);
        }

        /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> leftovers = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                if (items[i] == null) throw new IllegalArgumentException("Item cannot be null");
                ItemStack rest = new ItemStack(items[i]);
                int max = rest.getType().getMaxStackSize();
                for (int pass = 0; pass < 2 && rest.getAmount() > 0; pass++)
                    for (int s = 0; s < storageSize() && rest.getAmount() > 0; s++) {
                        ItemStack old;
                        synchronized (this) {
                            old = slots[s] == null ? null : slots[s].clone();
                            if (pass == 0 && !empty(slots[s]) && slots[s].isSimilar(rest) && slots[s].getAmount() < max) {
                                int move = Math.min(max - slots[s].getAmount(), rest.getAmount());
                                slots[s].setAmount(slots[s].getAmount() + move);
                                rest.setAmount(rest.getAmount() - move);
                            } else if (pass == 1 && empty(slots[s])) {
                                ItemStack placed = new ItemStack(rest);
                                placed.setAmount(Math.min(max, rest.getAmount()));
                                slots[s] = placed;
                                rest.setAmount(rest.getAmount() - placed.getAmount());
                            } else continue;
                        }
                        changed(s, old);
                    }
                if (rest.getAmount() > 0) leftovers.put(i, rest);
            }
            return leftovers;
        }

        @Override
        public synchronized ItemStack[] getContents() {
            ItemStack[] contents = new ItemStack[slots.length];
            for (int i = 0; i < slots.length; i++) contents[i] = getItem(i);
            return contents;
        }

        @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }
        @Override public InventoryType getType() { return type; }
        @Override public InventoryHolder getHolder() { return holder; }
    }

    /** 36 storage slots (0-8 the hotbar), 4 armour slots and the off hand; changes fire PlayerInventorySlotChangeEvent a tick later. */
    static final class PlayerInv extends Inv implements PlayerInventory {
        private volatile int held;

        PlayerInv(StandinPlayer player) { super(InventoryType.PLAYER, 41, player); }

        @Override int storageSize() { return 36; }

        @Override
        void changed(int slot, ItemStack old) {
            StandinPlayer player = (StandinPlayer) holder;
            ItemStack now = getItem(slot);
            ItemStack before = old == null ? new ItemStack(Material.AIR) : old.clone();
            ItemStack after = now == null ? new ItemStack(Material.AIR) : now.clone();
            player.server.post(() -> player.server.callEvent(new PlayerInventorySlotChangeEvent(player, slot, before, after)));
        }

        @Override
        public ItemStack getItemInMainHand() {
            ItemStack item = getItem(held);
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            // Only the index is stored, and getItemInMainHand reads it from there; Paper also
            // sends the new held slot to the player's client.
            held = slot;
        }

        @Override public HumanEntity getHolder() { return (HumanEntity) holder; }
    }

    /** Slot 0 is the result, the rest the matrix. */
    static final class CraftInv extends Inv implements CraftingInventory {
        CraftInv(InventoryType type, InventoryHolder holder) { super(type, type.getDefaultSize(), holder); }

        @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
    }

    record View(Inventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer, InventoryType getType)
            implements InventoryView {
        @Override public ItemStack getCursor() { return getPlayer.getItemOnCursor(); }
    }
}
