/*
 * Covers /mapmanage: status and cancel while slow.png holds a generation open, copy for operators
 * into a new artwork, and console tools that inspect, resolve and recover delivery receipts. It
 * also covers tab completion, which offers more subcommands once the player is an operator. Each
 * test builds its own JobHarness, whose close releases the slow latch, so a blocked download does
 * not outlive the test.
 */
package cn.alnetec.reColorfulMap.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

/** Jobs 7 (status and cancel), 9 (copy), 10 (admin receipts) and 11 (tab completion). */
class MapManageTest {
    @Test
    void reportsStatusAndCancelsASlowGeneration() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            h.expect("/mapmanage cancel", "No image is currently being generated.");
            // slow.png waits on the latch, so the job is still running when status and cancel are
            // sent.
            h.expect("/tomap " + h.url + "slow.png", "Your map is being generated.");
            assertTrue(h.host.await(() -> h.answers("/mapmanage status", "Your image is being generated."), 10_000));
            h.expect("/mapmanage cancel", "Cancellation requested.");
            h.idle();
            // The download is released only after the cancelled job is gone, so the late image
            // must not become a map or files.
            h.slow.countDown();
            assertEquals(List.of(), h.maps());
            assertEquals(0, JobHarness.files(h.data.resolve("maps")).size());
        }
    }

    @Test
    void copiesTheHeldMapIntoANewArtworkInTheFirstFreeSlot() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            String id = h.generate();
            h.expect("/mapmanage copy", "You do not have permission to use this operation.");
            h.host.op(true);
            h.host.slot(1);
            h.expect("/mapmanage copy", "Use /mapmanage copy while holding an image map.");
            h.host.slot(0);
            PlayerInventory inventory = h.host.steve().getInventory();
            h.host.onMain(() -> {
                // Slot 0 holds the map and slots 1 to 35 get diamonds, which leaves no free slot.
                for (int i = 1; i < 36; i++) inventory.setItem(i, new ItemStack(Material.DIAMOND));
            });
            h.expect("/mapmanage copy", "Leave one empty inventory slot for the new map.");
            h.host.onMain(() -> {
                // Slot 1 keeps its diamond, so the first free slot is 2.
                for (int i = 2; i < 36; i++) inventory.setItem(i, null);
            });
            h.expect("/mapmanage copy", "An independent copy was added to your inventory.");

            String copy = JobHarness.path(h.item(2));
            assertTrue(copy.matches("maps/[0-9a-f-]{36}/thumb\\.png"), copy);
            String copyId = copy.split("/")[1];
            assertNotEquals(id, copyId);
            // The copy has the same file names under a new folder, and its marker carries the
            // copy's own id.
            assertEquals(JobHarness.files(h.dir(id)), JobHarness.files(h.dir(copyId)));
            assertTrue(Files.readString(h.dir(copyId).resolve(".independent-artwork")).contains("id=" + copyId));
            assertEquals("maps/" + id + "/thumb.png", JobHarness.path(h.item(0)));
            assertEquals(Material.DIAMOND, h.item(1).getType());
        }
    }

    @Test
    void adminInspectsResolvesAndRecoversReceipts() throws Exception {
        try (JobHarness h = new JobHarness("economy:\n  enable: true\n  costPerMap: 10.0\n")) {
            assertEquals(List.of("status", "cancel", "list", "claim"), h.host.tab("/mapmanage "));
            // No money was given, so the balance of 0 is short of the 40 the 2 x 2 map costs, and
            // the map becomes a pending delivery.
            h.expect("/tomap " + h.url + "img.png", "Your balance is too low");
            h.idle();
            // That delivery's receipt is the only file, named after its artwork.
            String id = JobHarness.files(h.data.resolve("deliveries")).iterator().next().replace(".properties", "");
            assertEquals(List.of(id), h.host.tab("/mapmanage claim "));
            h.expect("/mapmanage inspect " + id, "You do not have permission to use this operation.");

            String steve = h.host.steve().getUniqueId().toString();
            h.expectConsole("/mapmanage inspect " + id,
                    "Artwork " + id + "; owner " + steve + "; delivery PENDING; payment UNPAID; quoted price 40.00.");
            // paid is refused for this receipt while delivered is accepted; after that, pending is
            // refused.
            h.expectConsole("/mapmanage resolve " + id + " paid confirm", "This payment resolution does not apply");
            h.expectConsole("/mapmanage resolve " + id + " delivered confirm", "Delivery record updated.");
            h.expectConsole("/mapmanage inspect " + id, "delivery DELIVERED");
            h.expectConsole("/mapmanage resolve " + id + " pending confirm", "This map has already been delivered.");

            h.host.op(true);
            // Operator status adds copy and the three receipt tools.
            assertEquals(List.of("status", "cancel", "list", "claim", "copy", "inspect", "recover", "resolve"),
                    h.host.tab("/mapmanage "));
            assertEquals(List.of("pending", "delivered", "paid", "unpaid", "refunded"), h.host.tab("/mapmanage resolve " + id + " "));
            assertEquals(List.of("confirm"), h.host.tab("/mapmanage recover " + id + " Steve "));

            // A lost receipt: the stored artwork can still be recovered, free of charge.
            Files.delete(h.data.resolve("deliveries").resolve(id + ".properties"));
            h.host.restart();
            h.expectConsole("/mapmanage inspect " + id, "No receipt exists for " + id);
            // Without confirm, recover only answers; the single map held afterwards comes from the
            // confirmed call.
            h.expectConsole("/mapmanage recover " + id + " Steve", "Admin: /mapmanage inspect");
            h.expectConsole("/mapmanage recover " + id + " Alex confirm", "The recipient must be online.");
            // Watched in Steve's messages, because he is the one told that the map is ready.
            h.expect(() -> h.host.consoleCommand("/mapmanage recover " + id + " Steve confirm"), "Your 2x2 map is ready.");
            assertEquals(List.of("maps/" + id + "/thumb.png"), h.maps());
            // The balance is still 0, so recovery takes no payment.
            assertEquals(0, h.host.balance(), 1e-9);
        }
    }
}
