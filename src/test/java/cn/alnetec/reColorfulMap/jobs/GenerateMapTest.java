/*
 * Drives /tomap through JobHarness from end to end: a finished map's files and item, each refused
 * request's message with nothing left behind, and the economy path. On that path an unaffordable
 * map waits as a pending delivery until a claim pays for it. Each test owns a harness in
 * try-with-resources, so the plug-in, image server and data folder are removed even when an
 * assertion fails.
 */
package cn.alnetec.reColorfulMap.jobs;

import static cn.alnetec.reColorfulMap.jobs.JobHarness.IMAGE;
import static cn.alnetec.reColorfulMap.jobs.JobHarness.WALL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Jobs 2 (generate a map), 3 (pay for a map) and 8 (pending deliveries). */
class GenerateMapTest {
    @Test
    void storesTheArtworkAndGivesOneMap() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            String id = h.generate();
            Path dir = h.dir(id);
            // The 250 x 200 image needs 2 x 2 tiles, named column_row.
            assertEquals(Set.of("raw.png", "thumb.png", "0_0.png", "1_0.png", "0_1.png", "1_1.png", ".independent-artwork"),
                    JobHarness.files(dir));
            assertEquals(List.of("maps/" + id + "/thumb.png"), h.maps());
            assertTrue(JobHarness.same(IMAGE, JobHarness.read(dir.resolve("raw.png"))));
            // WALL holds IMAGE centred at (3, 28), so tile (1, 0) is its top-right quarter and
            // tile (0, 1) is its bottom-left quarter.
            assertTrue(JobHarness.same(WALL.getSubimage(128, 0, 128, 128), JobHarness.read(dir.resolve("1_0.png"))));
            assertTrue(JobHarness.same(WALL.getSubimage(0, 128, 128, 128), JobHarness.read(dir.resolve("0_1.png"))));
        }
    }

    @Test
    void refusesEachBadRequestWithItsMessage() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            String image = h.url + "img.png";
            h.expect("/tomap " + image.replace("127.0.0.1", "localhost"), "This image address is not allowed");
            h.idle();
            h.expect("/tomap " + image + " abc", "The scale must be a positive number");
            // Scale 2 makes 500 x 400, larger than the 256 x 256 that the 2 x 2 frame limit
            // allows.
            h.expect("/tomap " + image + " 2", "The image is too large. At this scale it may be at most 256 x 256 pixels.");
            h.idle();
            // No context matches missing.png, so the server answers 404.
            h.expect("/tomap " + h.url + "missing.png", "HTTP 404");
            h.idle();
            h.expectConsole("/tomap " + image, "Only players can use this command.");
            assertEquals(List.of(), h.maps());
            assertEquals(Set.of(), JobHarness.files(h.data.resolve("maps")));
        }
    }

    @Test
    void chargesOrKeepsTheMapForOneClaim() throws Exception {
        try (JobHarness h = new JobHarness("economy:\n  enable: true\n  costPerMap: 10.0\n")) {
            h.host.money(100);
            h.generate();
            // 2 x 2 frames at 10.0 each cost 40, and 100 - 40 = 60.
            assertEquals(60, h.host.balance(), 1e-9);

            h.host.money(30);
            h.expect("/tomap " + h.url + "img.png", "Creating this map costs 40.00. Your balance is too low");
            h.idle();
            // The refusal names the id the artwork was saved under; the pattern keeps the token
            // after "saved as".
            String id = h.host.messages().stream().filter(m -> m.contains("too low")).findFirst().orElseThrow()
                    .replaceAll(".*saved as (\\S+) for later.*", "$1");
            assertEquals(1, h.maps().size());
            assertEquals(30, h.host.balance(), 1e-9);
            h.expect("/mapmanage list", id + " \u2014 Ready to claim; creation price: 40.00.");
            // A malformed id and an unknown id get different messages.
            h.expect("/mapmanage claim 1-2-3-4-5", "Please enter a valid artwork UUID.");
            h.expect("/mapmanage claim " + UUID.randomUUID(), "No map waiting for delivery was found");

            h.host.money(50);
            h.expect("/mapmanage claim " + id, "Your 2x2 map is ready.");
            h.expect("/mapmanage claim " + id, "This map has already been delivered.");
            h.expect("/mapmanage list", "You have no maps waiting for delivery.");
            // 50 - 40 = 10, charged once despite the second claim.
            assertEquals(10, h.host.balance(), 1e-9);
            assertEquals(2, h.maps().size());
            assertTrue(h.maps().contains("maps/" + id + "/thumb.png"));

            // The same receipt, reopened but owned by someone else, cannot be claimed by Steve.
            Path receipt = h.data.resolve("deliveries").resolve(id + ".properties");
            // The receipt is reset to pending under another owner, and restart makes the plug-in
            // read it from disk; the refused claim, with no charge and no new map, shows that the
            // owner is checked.
            Files.writeString(receipt, Files.readString(receipt).replaceAll("owner=.*", "owner=" + UUID.randomUUID())
                    .replaceAll("delivery=.*", "delivery=PENDING"));
            h.host.restart();
            h.expect("/mapmanage claim " + id, "No map waiting for delivery was found");
            assertEquals(10, h.host.balance(), 1e-9);
            assertEquals(2, h.maps().size());
        }
    }
}
