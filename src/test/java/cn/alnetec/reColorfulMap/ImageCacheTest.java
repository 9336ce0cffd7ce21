/*
 * Tests ImageCache against a real MapStorage in a temporary folder. A hand-held queue serves as
 * the background executor, a list collects reported failures, and the clock can be set by hand.
 * Reads run only when runBackground drains the queue, so each test can see what a call queued
 * before any read happens. The cases cover coalescing of requests, eviction from a full cache,
 * invalidation, clearing, deletion, and reporting of failed reads.
 */
package cn.alnetec.reColorfulMap;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.storage.MapStorage.ImageReference;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageCacheTest {
    @TempDir
    Path data;

    private MapStorage storage;
    private UUID artwork;
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();
    private final List<ImageReference> failures = new ArrayList<>();
    /**
     * The clock is in nanoseconds, starts at one hour, and is moved forward with addAndGet to pass
     * the cache's 30-second limit.
     */
    private final AtomicLong clock = new AtomicLong(TimeUnit.HOURS.toNanos(1));

    @BeforeEach
    void createArtwork() throws IOException {
        storage = new MapStorage(data);
        // The image holds three 128-pixel tiles side by side, each a single colour. Tile x has
        // blue value (x + 1) * 50, so tile 0 is 0xFF000032 (blue 50) and tile 2 is 0xFF000096
        // (blue 150).
        BufferedImage tiles = new BufferedImage(384, 128, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 384; x++)
            for (int y = 0; y < 128; y++) tiles.setRGB(x, y, 0xFF000000 | (x / 128 + 1) * 50);
        // The 96 x 32 image is the one later read back through the thumbnail reference, which the
        // test recognises by its width of 96.
        artwork = storage.create(tiles, tiles, new BufferedImage(96, 32, BufferedImage.TYPE_INT_ARGB)).id();
    }

    private ImageCache cache(int capacity) {
        // background::add queues reads instead of running them, and the failure callback records
        // only the reference.
        return new ImageCache(capacity, background::add, (reference, failure) -> failures.add(reference), clock::get);
    }

    private ImageReference tile(int x) { return ImageReference.tile(artwork, x, 0); }

    /** Runs the hand-held background queue until it is empty; returns how many tasks ran. */
    private int runBackground() {
        int ran = 0;
        // poll is repeated until the queue is empty, so tasks queued while others run are drained
        // as well.
        for (Runnable task; (task = background.poll()) != null; ran++) task.run();
        return ran;
    }

    @Test
    void requestsForOneKeyCoalesceIntoOneRead() {
        ImageCache cache = cache(4);
        assertNull(cache.getOrRequest(storage, tile(0)));
        assertNull(cache.getOrRequest(storage, tile(0)));
        assertNull(cache.getOrRequest(storage, tile(0)));
        // Three misses for one key produced a single queued read.
        assertEquals(1, background.size());
        assertEquals(1, runBackground());
        BufferedImage image = cache.getOrRequest(storage, tile(0));
        assertEquals(0xFF000032, image.getRGB(10, 10));
        // A hit returns the same object and queues no new read.
        assertSame(image, cache.getOrRequest(storage, tile(0)));
        assertEquals(0, background.size());
        // Two distinct misses start two readers, never more.
        for (int x = 1; x < 3; x++) assertNull(cache.getOrRequest(storage, tile(x)));
        // This third distinct miss adds no task, yet its image is available once the queue has
        // been drained below.
        assertNull(cache.getOrRequest(storage, ImageReference.thumbnail(artwork)));
        assertEquals(2, background.size());
        runBackground();
        assertEquals(0xFF000096, cache.getOrRequest(storage, tile(2)).getRGB(0, 0));
        assertEquals(96, cache.getOrRequest(storage, ImageReference.thumbnail(artwork)).getWidth());
        assertEquals(List.of(), failures);
    }

    @Test
    void aFullCacheEvictsOnlyConsumedOrExpiredImages() {
        // With capacity 1, a single image fills the cache.
        ImageCache cache = cache(1);
        cache.getOrRequest(storage, tile(0));
        runBackground();
        // Tile 0 was read but never collected: no reader starts for tile 1.
        assertNull(cache.getOrRequest(storage, tile(1)));
        assertEquals(0, background.size());
        // Collecting tile 0 frees the slot, and the waiting request for tile 1 now queues its
        // read.
        assertNotNull(cache.getOrRequest(storage, tile(0)));
        assertEquals(1, background.size());
        runBackground();
        assertNotNull(cache.getOrRequest(storage, tile(1)));
        // Tile 0 was evicted to make room for tile 1, so asking for it misses and queues a read.
        assertNull(cache.getOrRequest(storage, tile(0)));
        // Tile 2 is blocked by tile 0, which is read but uncollected, until tile 0's 30 seconds pass.
        runBackground();
        assertNull(cache.getOrRequest(storage, tile(2)));
        assertEquals(0, background.size());
        // 31 seconds puts tile 0 just past its 30-second limit. The next request evicts tile 0 and
        // queues tile 2's read, but still returns null until the queue runs.
        clock.addAndGet(TimeUnit.SECONDS.toNanos(31));
        assertNull(cache.getOrRequest(storage, tile(2)));
        runBackground();
        assertNotNull(cache.getOrRequest(storage, tile(2)));
        // A published image does not overfill the cache while an uncollected one fills it.
        cache.getOrRequest(storage, tile(1));
        runBackground();
        cache.put(storage, tile(0), new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
        // The put was dropped, so tile 0 misses, while tile 1's image read from disk (128 pixels
        // wide) is still cached.
        assertNull(cache.getOrRequest(storage, tile(0)));
        assertEquals(128, cache.getOrRequest(storage, tile(1)).getWidth());
    }

    @Test
    void invalidateClearAndDeletionDropState() throws IOException {
        // A second storage in a subfolder checks that the cache keeps its state separately for
        // each storage.
        MapStorage other = new MapStorage(data.resolve("other"));
        ImageCache cache = cache(8);
        BufferedImage marker = new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB);
        cache.put(storage, tile(0), marker);
        cache.put(other, tile(0), marker);
        assertSame(marker, cache.getOrRequest(storage, tile(0)));
        // invalidate takes an artwork id and removes that artwork's entries from this storage
        // only.
        cache.invalidate(storage, artwork);
        assertNull(cache.getOrRequest(storage, tile(0)));
        assertSame(marker, cache.getOrRequest(other, tile(0)));

        // A request queued before invalidate is dropped, so its read stores nothing.
        cache.invalidate(storage, artwork);
        runBackground();
        assertNull(cache.getOrRequest(storage, tile(0)));
        // The miss after the dropped read queues a fresh one.
        assertEquals(1, background.size());

        // clear drops the queued request and its reader, and forgets this storage only.
        cache.clear(storage);
        runBackground();
        cache.put(storage, tile(1), marker);
        cache.clear(storage);
        assertNull(cache.getOrRequest(storage, tile(1)));
        assertSame(marker, cache.getOrRequest(other, tile(0)));
        runBackground();
        // The read queued after the second clear is kept, and it loads tile 1 from disk.
        assertNotNull(cache.getOrRequest(storage, tile(1)));

        // A deleted artwork is never served or published again.
        assertTrue(storage.deleteArtwork(artwork));
        assertNull(cache.getOrRequest(storage, tile(1)));
        cache.put(storage, tile(2), marker);
        assertNull(cache.getOrRequest(storage, tile(2)));
        // No read was queued for the deleted artwork, so nothing runs and nothing is reported as
        // failed.
        assertEquals(0, runBackground());
        assertEquals(List.of(), failures);
    }

    @Test
    void aFailureIsReportedOnceUntilInvalidated() {
        ImageCache cache = cache(4);
        // The artwork has tiles 0 to 2 only, so a read of tile 7 fails.
        ImageReference missing = ImageReference.tile(artwork, 7, 0);
        cache.getOrRequest(storage, missing);
        cache.getOrRequest(storage, missing);
        runBackground();
        assertEquals(List.of(missing), failures);
        // The failure is remembered: later requests return null without a new read or a second
        // report.
        assertNull(cache.getOrRequest(storage, missing));
        assertEquals(0, runBackground());
        assertEquals(1, failures.size());
        // invalidate forgets the failure, so the next request reads again and reports the failure
        // again.
        cache.invalidate(storage, artwork);
        cache.getOrRequest(storage, missing);
        runBackground();
        assertEquals(List.of(missing, missing), failures);

        // A rejecting scheduler fails each queued image once.
        failures.clear();
        ImageCache rejecting = new ImageCache(4, task -> { throw new RejectedExecutionException("stopped"); },
                (reference, failure) -> failures.add(reference), clock::get);
        assertNull(rejecting.getOrRequest(storage, tile(0)));
        // The rejected schedule counts as a failure, so a second request reports nothing new.
        assertNull(rejecting.getOrRequest(storage, tile(0)));
        assertEquals(List.of(tile(0)), failures);
        BufferedImage published = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        // A rejected read does not stop put from publishing an image for the same key.
        rejecting.put(storage, tile(0), published);
        assertSame(published, rejecting.getOrRequest(storage, tile(0)));
    }
}
