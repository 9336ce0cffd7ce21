/*
 * Tests ContainedMapArtworks.collect, which looks through an item and the bundles nested in it for
 * maps that carry an image reference. map and bundle build stacks through their item meta and then
 * store it back, because getItemMeta hands out a copy. The tests check walk order, one entry per
 * artwork, skipped items, the flag that decides whether bundles are opened, null input, and the
 * depth and item limits that set truncated.
 */
package cn.alnetec.reColorfulMap.events;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.storage.MapStorage.ImageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class ContainedMapArtworksTest {
    private static ItemStack map(ImageReference reference) {
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        MapItemData.setReference(meta, reference);
        map.setItemMeta(meta);
        return map;
    }

    private static ItemStack bundle(List<ItemStack> items) {
        ItemStack bundle = new ItemStack(Material.BUNDLE);
        BundleMeta meta = (BundleMeta) bundle.getItemMeta();
        meta.setItems(items);
        bundle.setItemMeta(meta);
        return bundle;
    }

    @Test
    void nestedBundlesAreWalkedAndEachArtworkCountedOnce() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // A map whose stored path contains .. is expected to be skipped, like the plain map
        // without a reference and the stone.
        ItemStack badPath = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) badPath.getItemMeta();
        meta.getPersistentDataContainer().set(MapItemData.IMAGE_PATH, PersistentDataType.STRING, "maps/../raw.png");
        badPath.setItemMeta(meta);
        ItemStack root = bundle(List.of(map(ImageReference.tile(a, 0, 0)), new ItemStack(Material.STONE),
                bundle(List.of(new ItemStack(Material.FILLED_MAP), badPath, map(ImageReference.thumbnail(b)))),
                map(ImageReference.tile(a, 1, 0))));

        ContainedMapArtworks.Result result = ContainedMapArtworks.collect(root, true);
        // Both top-level maps come before the map in the inner bundle, so a level is finished
        // before the walk goes deeper.
        assertEquals(List.of(ImageReference.tile(a, 0, 0), ImageReference.tile(a, 1, 0), ImageReference.thumbnail(b)),
                List.copyOf(result.references()));
        // Two tiles of a give a single entry for a.
        assertEquals(List.of(a, b), List.copyOf(result.artworks()));
        assertFalse(result.truncated());
        // With false, the root bundle's contents are not read, while a bare map still counts, as
        // the next check shows.
        assertEquals(new ContainedMapArtworks.Result(Set.of(), false), ContainedMapArtworks.collect(root, false));
        assertEquals(Set.of(a), ContainedMapArtworks.collect(map(ImageReference.tile(a, 0, 0)), false).artworks());
        assertEquals(new ContainedMapArtworks.Result(Set.of(), false), ContainedMapArtworks.collect(null, true));
    }

    @Test
    void depthAndItemLimitsTruncateTheWalk() {
        // The map at depth MAX_DEPTH is read; the one a level deeper is not.
        UUID reached = UUID.randomUUID();
        UUID tooDeep = UUID.randomUUID();
        ItemStack nested = bundle(List.of(map(ImageReference.thumbnail(tooDeep))));
        nested = bundle(List.of(map(ImageReference.thumbnail(reached)), nested));
        // Each wrap adds a level: after MAX_DEPTH - 1 wraps, reached sits MAX_DEPTH levels below
        // the root and tooDeep one level further.
        for (int depth = ContainedMapArtworks.MAX_DEPTH - 1; depth > 0; depth--) nested = bundle(List.of(nested));
        ContainedMapArtworks.Result deep = ContainedMapArtworks.collect(nested, true);
        assertEquals(Set.of(reached), deep.artworks());
        // Contents left unread past the limit set truncated.
        assertTrue(deep.truncated());

        // The root counts toward MAX_ITEMS: root plus MAX_ITEMS - 1 maps fit, one more map does not.
        List<ItemStack> maps = new ArrayList<>();
        for (int i = 0; i < ContainedMapArtworks.MAX_ITEMS; i++) maps.add(map(ImageReference.thumbnail(UUID.randomUUID())));
        // The root plus MAX_ITEMS - 1 maps is exactly MAX_ITEMS items.
        ContainedMapArtworks.Result fits = ContainedMapArtworks.collect(bundle(maps.subList(1, maps.size())), true);
        assertEquals(ContainedMapArtworks.MAX_ITEMS - 1, fits.artworks().size());
        assertFalse(fits.truncated());
        ContainedMapArtworks.Result over = ContainedMapArtworks.collect(bundle(maps), true);
        // With every map the total is MAX_ITEMS + 1, so one map is left out and truncated is set.
        assertEquals(ContainedMapArtworks.MAX_ITEMS - 1, over.artworks().size());
        assertTrue(over.truncated());
    }
}
