/*
 * Generates an image map and checks that crafting and the cartography table are each refused once,
 * with one hint toward /mapmanage copy. With slot 1 selected instead, neither action is refused.
 */
package cn.alnetec.reColorfulMap.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 12: vanilla copies of image maps are blocked. */
class VanillaCopyTest {
    @Test
    void craftingOrCartographyWithAnImageMapIsCancelled() throws Exception {
        try (JobHarness h = new JobHarness("")) {
            h.generate();
            int seen = h.host.messages().size();
            assertTrue(h.host.craft());
            assertTrue(h.host.cartography());
            // Exactly two hints are expected, one for each refused action.
            assertEquals(2, h.host.messages().stream().skip(seen)
                    .filter(m -> m.contains("Use /mapmanage copy while holding an image map.")).count());
            h.host.slot(1);
            assertFalse(h.host.craft());
            assertFalse(h.host.cartography());
        }
    }
}
