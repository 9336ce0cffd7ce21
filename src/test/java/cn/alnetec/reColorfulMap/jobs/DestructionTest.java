/*
 * Runs the plug-in in the test host to check that a dropped map's artwork is deleted when the map
 * despawns, while a map picked back up keeps its files.
 */
package cn.alnetec.reColorfulMap.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 14: destroyed maps free their files. */
class DestructionTest {
    @Test
    void despawnDeletesTheArtworkAndPickupKeepsIt() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            String kept = h.generate();
            String gone = h.generate();
            h.host.drop();
            h.host.pickup();
            h.host.slot(1);
            h.host.drop();
            h.host.destroy("DESPAWN");
            assertTrue(h.host.await(() -> !Files.exists(h.dir(gone)), 10_000));
            // Seven: raw, thumbnail, four tiles and the independent-artwork marker.
            assertEquals(7, JobHarness.files(h.dir(kept)).size());
        }
    }
}
