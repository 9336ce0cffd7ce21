// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.GlowItemFrame;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.ItemStack;

/** Item frames, glow item frames and dropped items. */
final class Entities {
    private Entities() {}

    abstract static class Base implements org.bukkit.entity.Entity {
        final StandinServer server;
        private final UUID uid;
        private final EntityScheduler scheduler;
        volatile Location location;
        volatile boolean removed;

        Base(StandinServer server, UUID uid, Location location) {
            this.server = server;
            this.uid = uid;
            this.location = location;
            this.scheduler = server.tasks.forEntity(this);
        }

        @Override public Location getLocation() { return location.clone(); }
        @Override public World getWorld() { return location.getWorld(); }
        @Override public UUID getUniqueId() { return uid; }
        @Override public boolean isValid() { return !removed; }
        @Override public EntityScheduler getScheduler() { return scheduler; }
        @Override public void remove() { remove(EntityRemoveEvent.Cause.PLUGIN); }

        /** Takes the entity out of the world (server thread only) and fires EntityRemoveEvent. */
        void remove(EntityRemoveEvent.Cause cause) {
            server.mainOnly("entity remove");
            if (removed) return;
            removed = true;
            server.world.entities.remove(this);
            server.callEvent(new EntityRemoveEvent(this, cause));
        }

        @Override public void sendMessage(String message) {}
        @Override public boolean hasPermission(String name) { return false; }
        @Override public boolean isOp() { return false; }
        @Override public String toString() { return getClass().getSimpleName() + "{" + getName() + " at " + location + "}"; }
    }

    static class Frame extends Base implements ItemFrame {
        private final BlockFace facing;
        private volatile ItemStack item = new ItemStack(Material.AIR);
        private volatile Rotation rotation = Rotation.NONE;
        private volatile boolean fixed;

        /** A frame at the centre of block (x, y, z). */
        Frame(StandinServer server, int x, int y, int z, BlockFace facing) {
            super(server, UUID.randomUUID(), new Location(server.world, x + 0.5, y + 0.5, z + 0.5));
            this.facing = facing;
        }

        @Override public BlockFace getFacing() { return facing; }
        @Override public ItemStack getItem() { return item.clone(); }
        @Override public void setItem(ItemStack item) { setItem(item, true); }

        /** Holds a copy of one item. */
        @Override
        public void setItem(ItemStack item, boolean playSound) {
            ItemStack copy = item == null ? new ItemStack(Material.AIR) : new ItemStack(item);
            if (!copy.getType().isAir()) copy.setAmount(1);
            this.item = copy;
        }

        @Override public boolean isFixed() { return fixed; }
        @Override public void setFixed(boolean fixed) { this.fixed = fixed; }
        @Override public Rotation getRotation() { return rotation; }

        @Override
        public void setRotation(Rotation rotation) {
            if (rotation == null) throw new IllegalArgumentException("Rotation cannot be null");
            this.rotation = rotation;
        }

        @Override public String getName() { return "Item Frame"; }
    }

    static final class GlowFrame extends Frame implements GlowItemFrame {
        GlowFrame(StandinServer server, int x, int y, int z, BlockFace facing) { super(server, x, y, z, facing); }

        @Override public String getName() { return "Glow Item Frame"; }
    }

    static final class Dropped extends Base implements Item {
        private volatile ItemStack stack;

        Dropped(StandinServer server, Location location, ItemStack stack) {
            super(server, UUID.randomUUID(), location);
            this.stack = new ItemStack(stack);
        }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = new ItemStack(stack); }
        @Override public String getName() { return "Item"; }
    }
}
