/*
 * Plays through one map wall with JobHarness: the held map's picture, refusals while hanging the
 * map on a 3 x 2 grid of frames, and tile pictures before and after a restart. It then takes the
 * wall down by hitting a frame and by breaking one. Guard is registered as a listener that cancels
 * interaction with one chosen frame. The helpers read frames and dropped items inside onMain and
 * turn items into their image_path strings for comparison.
 */
package cn.alnetec.reColorfulMap.jobs;

import static cn.alnetec.reColorfulMap.jobs.JobHarness.path;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.alnetec.standin.Host;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ItemFrame;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/**
 * Jobs 4 (see a map), 5 (hang a wall), 6 (take it down) and 13 (survive a restart). The wall is 3 x 2 frames; the
 * map's 2 x 2 wall starts at frame (1, 0), so frame (1 + x, 1 - y) holds tile (x, y); frame (0, 1) holds a diamond.
 */
class MapWallTest {
    /** A protection plug-in that forbids touching one frame. */
    public static final class Guard implements Listener {
        /**
         * Volatile because the test thread writes it and the event handler reads it on the
         * server's thread.
         */
        volatile ItemFrame frame;

        @EventHandler
        public void onInteract(PlayerInteractEntityEvent event) {
            // Compared by identity; null matches no frame.
            if (event.getRightClicked() == frame) event.setCancelled(true);
        }
    }

    @Test
    void hangsDrawsSurvivesRestartAndTakesDownAWall() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            Host host = h.host;
            String id = h.generate();
            // The held map shows the 128 x 102 thumbnail centred on the 128 x 128 map.
            BufferedImage thumb = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
            // (128 - 102) / 2 = 13 rows above the thumbnail.
            thumb.createGraphics().drawImage(JobHarness.read(h.dir(id).resolve("thumb.png")), 0, 13, null);
            assertTrue(JobHarness.same(thumb, host.renderHand(5_000)));
            PlayerInventory inventory = host.steve().getInventory();
            host.onMain(() -> {
                ItemStack maps = inventory.getItemInMainHand();
                // Two maps, so one is left in hand once the wall takes one.
                maps.setAmount(2);
                inventory.setItemInMainHand(maps);
                inventory.setItem(1, new ItemStack(Material.DIAMOND));
            });
            host.wall(3, 2, false);
            host.slot(1);
            // Puts the diamond from slot 1 into frame (0, 1).
            host.use(0, 1);
            host.slot(0);

            // A 2 x 2 wall from (2, 0) would need a fourth column.
            h.expect(() -> host.use(2, 0), "This image needs a complete wall of 2 x 2 item frames");
            // A wall from (0, 0) would take frame (0, 1), which holds the diamond.
            h.expect(() -> host.use(0, 0), "Every item frame of the wall must be empty.");
            Guard guard = new Guard();
            guard.frame = host.frame(2, 1);
            host.onMain(() -> Bukkit.getPluginManager().registerEvents(guard, host.plugin()));
            // Cancelling interaction with one frame refuses the whole wall.
            h.expect(() -> host.use(1, 0), "You are not allowed to change one of these item frames.");
            guard.frame = null;
            host.use(1, 0);
            // Entry 0 is frame (1, 0), the clicked corner.
            assertTrue(host.await(() -> wall(host).get(0) != null, 5_000));
            assertEquals(1, h.item(0).getAmount());
            assertWallShows(host, id);

            host.restart();
            assertTrue(JobHarness.same(thumb, host.renderHand(5_000)));
            assertWallShows(host, id);

            // A hit right after the restart may find the artwork still loading and ask to retry.
            assertTrue(host.await(() -> {
                // Each try hits once and allows 1,000 ms for every frame to empty, repeated for up
                // to 10,000 ms.
                host.hit(2, 1);
                return host.await(() -> wall(host).stream().allMatch(p -> p == null), 1_000);
            }, 10_000));
            // Taking the wall down drops one map, not its four tiles.
            assertEquals(List.of("FILLED_MAP maps/" + id + "/thumb.png"), drops(host));

            host.pickup();
            host.use(1, 0);
            assertTrue(host.await(() -> wall(host).get(0) != null, 5_000));
            host.breakFrame(1, 1);
            assertTrue(host.await(() -> host.frame(1, 1) == null, 5_000));
            // Breaking frame (1, 1) drops the frame and the map, and empties the other three
            // frames.
            assertEquals(List.of("FILLED_MAP maps/" + id + "/thumb.png", "ITEM_FRAME null"), drops(host));
            assertTrue(host.onMain(() -> host.frame(1, 0).getItem().getType().isAir() && host.frame(2, 0).getItem().getType().isAir()
                    && host.frame(2, 1).getItem().getType().isAir()));

            host.pickup();
            host.breakFrame(0, 1);
            assertNull(host.frame(0, 1));
            // A frame outside the wall drops its diamond and itself.
            assertEquals(List.of("DIAMOND null", "ITEM_FRAME null"), drops(host));
        }
    }

    /** The image_path in frames (1, 0), (1, 1), (2, 0), (2, 1). */
    private static List<String> wall(Host host) {
        return host.onMain(() -> {
            List<String> paths = new ArrayList<>();
            // Column then row gives frames (1, 0), (1, 1), (2, 0), (2, 1).
            for (int c = 1; c < 3; c++) for (int r = 0; r < 2; r++) paths.add(path(host.frame(c, r).getItem()));
            return paths;
        });
    }

    private static List<String> drops(Host host) {
        // Sorted so that the order in which items fall does not matter.
        return host.onMain(() -> host.droppedItems().stream()
                .map(item -> item.getItemStack().getType() + " " + path(item.getItemStack())).sorted().toList());
    }

    private static void assertWallShows(Host host, String id) {
        for (int x = 0; x < 2; x++)
            for (int y = 0; y < 2; y++) {
                // Frame rows run opposite to tile rows: tile (1, 0) is frame (2, 1).
                int c = 1 + x, r = 1 - y;
                assertEquals("maps/" + id + "/" + x + "_" + y + ".png", host.onMain(() -> path(host.frame(c, r).getItem())));
                assertTrue(JobHarness.same(JobHarness.WALL.getSubimage(x * 128, y * 128, 128, 128), host.render(c, r, 5_000)),
                        "frame " + c + " " + r);
            }
    }
}
