/*
 * Walks an item stack breadth-first and gathers the image reference that MapItemData reports for
 * each visited stack. When asked, it also walks the bundles and container block items nested
 * inside it. Each queued Entry carries a stack and its nesting depth. collect takes entries from
 * the front of the queue and appends children to the back, so shallower stacks are examined first.
 * Depth and item-count limits bound the walk, and the Result records whether any stack was left
 * unvisited.
 */
package cn.alnetec.reColorfulMap.events;

import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.storage.MapStorage;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Container;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Collects artwork identities without modifying or storing item stacks. */
final class ContainedMapArtworks {
    /**
     * Children are never queued under an entry at this depth, so the root is depth 0 and the
     * deepest examined stack is depth 16.
     */
    static final int MAX_DEPTH = 16;
    /**
     * Bounds both examined stacks and examined-plus-queued stacks, so one call looks at no more
     * than 4096 stacks.
     */
    static final int MAX_ITEMS = 4096;

    private ContainedMapArtworks() {
    }

    /**
     * When truncated is true, the limits stopped the walk and nested references may be absent from
     * references.
     */
    record Result(Set<MapStorage.ImageReference> references, boolean truncated) {
        /**
         * Maps each reference to its artwork UUID in first-seen order; references sharing an
         * artwork collapse into one UUID.
         */
        Set<UUID> artworks() {
            Set<UUID> result = new LinkedHashSet<>();
            for (MapStorage.ImageReference reference : references) {
                result.add(reference.artwork());
            }
            return Collections.unmodifiableSet(result);
        }
    }

    static Result collect(ItemStack root, boolean includeContents) {
        Set<MapStorage.ImageReference> references = new LinkedHashSet<>();
        if (root == null) {
            return new Result(Set.of(), false);
        }
        ArrayDeque<Entry> pending = new ArrayDeque<>();
        pending.add(new Entry(root, 0));
        int examined = 0;
        boolean truncated = false;
        while (!pending.isEmpty() && examined < MAX_ITEMS) {
            Entry entry = pending.removeFirst();
            examined++;
            // Every visited stack, the root included, contributes its reference whether or not its
            // contents are walked.
            MapItemData.reference(entry.item()).ifPresent(references::add);
            // Without contents, nothing is ever queued, so only the root is examined.
            if (!includeContents) {
                continue;
            }
            ItemMeta meta = entry.item().getItemMeta();
            Iterable<ItemStack> contents;
            if (meta instanceof BundleMeta bundle) {
                contents = bundle.getItems();
            } else if (meta instanceof BlockStateMeta block && block.hasBlockState()
                    && block.getBlockState() instanceof Container container) {
                // Container block items expose their stored contents through the block state's
                // snapshot inventory.
                contents = Arrays.asList(container.getSnapshotInventory().getContents());
            } else {
                continue;
            }
            for (ItemStack child : contents) {
                if (child == null || child.getType().isAir()) {
                    continue;
                }
                // Breaking here also drops the remaining siblings. Example: with 4000 examined and
                // 96 queued, the next child trips the limit because 4000 + 96 reaches 4096.
                if (entry.depth() >= MAX_DEPTH || examined + pending.size() >= MAX_ITEMS) {
                    truncated = true;
                    break;
                }
                pending.addLast(new Entry(child, entry.depth() + 1));
            }
        }
        // Entries still queued when the loop stops at MAX_ITEMS also count as truncation.
        return new Result(Collections.unmodifiableSet(references), truncated || !pending.isEmpty());
    }

    private record Entry(ItemStack item, int depth) {
    }
}
