// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** The one world; every chunk counts as loaded. */
final class StandinWorld implements World {
    private final StandinServer server;
    private final UUID uid = UUID.randomUUID();
    final List<Entities.Base> entities = new CopyOnWriteArrayList<>();
    private final Map<Long, Section> chunks = new ConcurrentHashMap<>();

    StandinWorld(StandinServer server) {
        this.server = server;
        chunk(0, 0);
    }

    private Section chunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new Section(x, z));
    }

    /** Adds an entity on the server thread and fires EntityAddToWorldEvent. */
    <E extends Entities.Base> E spawn(E entity) {
        server.mainOnly("entity add");
        entities.add(entity);
        Location at = entity.getLocation();
        chunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        server.callEvent(new EntityAddToWorldEvent(entity, this));
        return entity;
    }

    @Override public UUID getUID() { return uid; }
    @Override public String getName() { return "world"; }
    /**
     * Always true for any coordinates; Bukkit answers true only for chunks actually loaded.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        List<Entity> found = new ArrayList<>();
        for (Entities.Base e : entities) {
            Location at = e.getLocation();
            if (e.isValid() && Math.abs(at.getX() - location.getX()) <= x && Math.abs(at.getY() - location.getY()) <= y
                    && Math.abs(at.getZ() - location.getZ()) <= z) found.add(e);
        }
        return found;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        // The item lands exactly at the given location; Bukkit's natural drop adds a small random
        // offset.
        return spawn(new Entities.Dropped(server, location.clone(), item));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        // Only DO_ENTITY_DROPS has a value here (true); every other rule gives null, where Bukkit
        // returns the world's setting.
        return rule == GameRule.DO_ENTITY_DROPS ? (T) Boolean.TRUE : null;
    }

    private final class Section implements Chunk {
        private final int x, z;

        Section(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return StandinWorld.this; }
        @Override public boolean isEntitiesLoaded() { return true; }

        @Override
        public Entity[] getEntities() {
            List<Entity> inside = new ArrayList<>();
            for (Entities.Base e : entities) {
                Location at = e.getLocation();
                if (e.isValid() && at.getBlockX() >> 4 == x && at.getBlockZ() >> 4 == z) inside.add(e);
            }
            return inside.toArray(new Entity[0]);
        }
    }
}
