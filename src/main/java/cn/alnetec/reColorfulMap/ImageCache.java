/*
 * Keeps decoded images for (storage, reference) pairs in a bounded, least-recently-used map, and
 * reads missing images on at most two background reader tasks. getOrRequest never blocks on I/O.
 * On a miss it records one shared Request per key in pending and queue, then startReaders
 * schedules Reader tasks through the supplied background consumer. Each reader repeatedly takes
 * the head of the queue, reserves a capacity slot, reads from storage outside the lock, and then
 * publishes the pixels or remembers the failure. All maps, the queue, the reader set and the
 * reservation count are guarded by this object's monitor. Callbacks, scheduling and storage reads
 * run without holding that monitor.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.storage.MapStorage;

import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/// A small LRU image cache. Storage I/O and image decoding happen only on the bounded
/// background readers owned by this cache. A request that is no longer touched becomes
/// eligible for eviction after 30 seconds, and queued or completed state belonging to a
/// cleared storage is removed immediately.
final class ImageCache {
    /**
     * A new reader starts only while the readers set is smaller than this; retired readers that
     * have already started still count until they exit.
     */
    private static final int MAX_READERS = 2;
    /**
     * When this many keys are pending, a further miss is not recorded at all, and a later lookup
     * has to ask again.
     */
    private static final int MAX_PENDING = 1024;
    /**
     * Failures beyond this count are forgotten oldest-accessed first; once forgotten, a key can be
     * queued again.
     */
    private static final int MAX_FAILURES = 1024;
    private static final long REQUEST_LIFETIME = TimeUnit.SECONDS.toNanos(30);

    private record Key(MapStorage storage, MapStorage.ImageReference reference) {
    }

    /// A shared identity lets every stack/view for the same image coalesce into one read.
    /// Abandoned requests therefore merely expire instead of needing expensive per-view cleanup.
    private static final class Request {
        /**
         * Lookups refresh touched under the lock. It decides when a queued request expires and
         * when unfetched pixels become evictable.
         */
        final Key key;
        long touched;

        Request(Key key, long touched) {
            this.key = key;
            this.touched = touched;
        }
    }

    /**
     * Identity object: started is set once the task runs, and retired makes its loop stop before
     * the next read.
     */
    private static final class Reader {
        boolean started;
        boolean retired;
    }

    /**
     * consumed is false only for pixels a reader published that no lookup has returned yet; such
     * entries are protected from eviction until fetched or abandoned.
     */
    private static final class Pixels {
        final BufferedImage image;
        final Request request;
        boolean consumed;

        Pixels(BufferedImage image, Request request, boolean consumed) {
            this.image = image;
            this.request = request;
            this.consumed = consumed;
        }
    }

    /**
     * Bounds the number of published images plus reads in flight.
     */
    private final int capacity;
    /**
     * May throw a RuntimeException to reject a reader, which fails the whole queue.
     */
    private final Consumer<Runnable> background;
    private final BiConsumer<MapStorage.ImageReference, Exception> onFailure;
    /**
     * Only differences of two readings are compared, so the clock's origin does not matter.
     */
    private final LongSupplier clock;

    /**
     * Access order is on, so get moves an entry to the end and makeRoom scans from the least
     * recently fetched.
     */
    private final LinkedHashMap<Key, Pixels> images = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Holds the single live Request per key while it is queued and while its read is in flight,
     * which is how lookups coalesce.
     */
    private final Map<Key, Request> pending = new LinkedHashMap<>();
    /**
     * Access ordered, so the lookup's failed.get keeps often-requested failures from being the
     * first ones dropped.
     */
    private final LinkedHashMap<Key, Boolean> failed = new LinkedHashMap<>(16, 0.75F, true);
    private final ArrayDeque<Request> queue = new ArrayDeque<>();
    private final Set<Reader> readers = new HashSet<>();
    /**
     * Reads in flight; counted against capacity so that two readers cannot both fill the last
     * slot.
     */
    private int reservations;
    /**
     * Throttles discardAbandonedRequests to at most one pass per second.
     */
    private long lastPrune;

    ImageCache(int capacity,
               Consumer<Runnable> background,
               BiConsumer<MapStorage.ImageReference, Exception> onFailure) {
        this(capacity, background, onFailure, System::nanoTime);
    }

    ImageCache(int capacity,
               Consumer<Runnable> background,
               BiConsumer<MapStorage.ImageReference, Exception> onFailure,
               LongSupplier clock) {
        if (capacity <= 0) throw new IllegalArgumentException("Image cache capacity must be positive");
        this.capacity = capacity;
        this.background = Objects.requireNonNull(background);
        this.onFailure = Objects.requireNonNull(onFailure);
        this.clock = Objects.requireNonNull(clock);
    }

    /// Non-blocking lookup. On a miss, the request is coalesced and handed to
    /// the bounded background readers if there is room.
    BufferedImage getOrRequest(MapStorage storage, MapStorage.ImageReference reference) {
        // A deleted artwork drops every cached, failed and queued entry for it before the lookup
        // returns null.
        if (storage.isDeleted(reference.artwork())) {
            invalidate(storage, reference.artwork());
            return null;
        }
        Key key = key(storage, reference);
        BufferedImage image = null;
        synchronized (this) {
            long now = clock.getAsLong();
            Pixels pixels = images.get(key);
            if (pixels != null) {
                // Once returned, the pixels may be evicted whenever space is needed; get has also
                // moved them to the most recent position.
                pixels.consumed = true;
                pixels.request.touched = now;
                image = pixels.image;
            } else if (failed.get(key) == null) {
                Request request = pending.get(key);
                if (request != null) {
                    request.touched = now;
                } else {
                    // Expired requests are pruned first, so they free pending slots before the cap
                    // is checked.
                    discardAbandonedRequests(now);
                    if (pending.size() < MAX_PENDING) {
                        request = new Request(key, now);
                        pending.put(key, request);
                        queue.addLast(request);
                    }
                }
            }
        }
        // Readers are (re)started on every lookup, not only when a request is first queued.
        startReaders();
        return image;
    }

    /// Publishes an already decoded image. An existing entry for the same key is kept.
    synchronized void put(MapStorage storage, MapStorage.ImageReference reference, BufferedImage image) {
        Objects.requireNonNull(image);
        Key key = key(storage, reference);
        // Re-check inside the critical section. A reload/delete cannot resurrect stale pixels
        // after its invalidation finishes between a lock-free caller's initial check and here.
        if (storage.isDeleted(reference.artwork())) return;
        Pixels existing = images.get(key);
        if (existing != null) return;
        if (!makeRoom(clock.getAsLong())) return;
        // Marked consumed, so the entry is evictable as soon as the cache is full. A pending read
        // for the same key is discarded later, when the reader sees the existing entry.
        images.put(key, new Pixels(image, new Request(key, clock.getAsLong()), true));
        failed.remove(key);
    }

    /// Removes all cached, failed and queued state for one artwork.
    void invalidate(MapStorage storage, UUID artwork) {
        // A read in flight for this artwork loses its pending entry here, so its result is dropped
        // when the read completes.
        synchronized (this) {
            images.keySet().removeIf(key -> matches(key, storage, artwork));
            failed.keySet().removeIf(key -> matches(key, storage, artwork));
            queue.removeIf(request -> matches(request.key, storage, artwork));
            pending.keySet().removeIf(key -> matches(key, storage, artwork));
        }
        // Removing images may have freed room for readers that could not start before.
        startReaders();
    }

    /// Removes all pixels/failure/request state for a storage backend being closed.
    void clear(MapStorage storage) {
        synchronized (this) {
            images.keySet().removeIf(key -> key.storage() == storage);
            failed.keySet().removeIf(key -> key.storage() == storage);
            queue.removeIf(request -> request.key.storage() == storage);
            pending.keySet().removeIf(key -> key.storage() == storage);
            // Stop the current readers. Started readers observe this before their next read;
            // readers that have not started yet are dropped and exit as soon as they run.
            readers.forEach(reader -> reader.retired = true);
            // Unstarted readers leave the set, so they return at their first check. Started ones
            // stay in it until their finally block removes them.
            readers.removeIf(reader -> !reader.started);
        }
        startReaders();
    }

    private static boolean matches(Key key, MapStorage storage, UUID artwork) {
        // Storage is compared by identity, and the artwork UUID by equals.
        return key.storage() == storage && key.reference().artwork().equals(artwork);
    }

    private void startReaders() {
        List<Reader> scheduled = new ArrayList<>();
        synchronized (this) {
            discardAbandonedRequests(clock.getAsLong());
            // For example, one running reader and five queued requests gives min(1, 4) = 1 new
            // reader. A negative result starts none. With no evictable room none start, because a
            // reader would stop at makeRoom straight away.
            int start = hasRoom(clock.getAsLong()) ? Math.min(MAX_READERS - readers.size(), queue.size() - readers.size()) : 0;
            for (int index = 0; index < start; index++) {
                Reader reader = new Reader();
                // Readers are registered under the lock before scheduling, so concurrent calls
                // count them.
                readers.add(reader);
                scheduled.add(reader);
            }
        }
        for (Reader reader : scheduled) {
            try {
                background.accept(() -> readQueuedImages(reader));
            } catch (RuntimeException exception) {
                // The scheduler rejected the reader: fail every queued request once and
                // report each newly failed image.
                List<Key> rejected = new ArrayList<>();
                synchronized (this) {
                    // Skips a reader that is no longer registered, which is the case if it already
                    // ran and removed itself.
                    if (!readers.remove(reader)) continue;
                    while (!queue.isEmpty()) {
                        Request request = queue.removeFirst();
                        pending.remove(request.key, request);
                        // A key is reported only the first time it fails, and never when its
                        // pixels are already cached.
                        if (!images.containsKey(request.key) && rememberFailure(request.key)) {
                            rejected.add(request.key);
                        }
                    }
                }
                // Failure callbacks run after the lock is released.
                rejected.forEach(key -> onFailure.accept(key.reference(), exception));
            }
        }
    }

    private void readQueuedImages(Reader reader) {
        synchronized (this) {
            // Setting started under the same lock lets clear tell readers that are running from
            // those it may drop.
            if (!readers.contains(reader)) return;
            reader.started = true;
        }
        try {
            while (true) {
                Request request;
                BufferedImage image;
                Exception failure;
                synchronized (this) {
                    if (reader.retired) return;
                    discardAbandonedRequests(clock.getAsLong());
                    request = queue.peekFirst();
                    if (request == null) return;
                    // A put has already published this key, so the request is finished without a
                    // read.
                    if (images.containsKey(request.key)) {
                        queue.removeFirst();
                        pending.remove(request.key, request);
                        continue;
                    }
                    // With no evictable entry the reader exits and leaves the request at the head
                    // of the queue for a later lookup.
                    if (!makeRoom(clock.getAsLong())) return;
                    // The request leaves the queue but stays in pending, so lookups keep
                    // coalescing onto it during the read.
                    queue.removeFirst();
                    reservations++;
                    image = null;
                    failure = null;
                }

                try {
                    image = request.key.storage().read(request.key.reference());
                } catch (Exception exception) {
                    failure = exception;
                }

                boolean report = false;
                synchronized (this) {
                    reservations--;
                    // The result is used only if this exact Request is still pending, its artwork
                    // is not deleted, and no image was put meanwhile.
                    if (pending.remove(request.key, request)
                            && !request.key.storage().isDeleted(request.key.reference().artwork())
                            && !images.containsKey(request.key)) {
                        if (failure == null) {
                            // Published unconsumed, so the entry survives eviction until a lookup
                            // fetches it or it goes 30 seconds untouched.
                            images.put(request.key, new Pixels(image, request, false));
                            failed.remove(request.key);
                        } else {
                            report = rememberFailure(request.key);
                        }
                    }
                }
                if (report) onFailure.accept(request.key.reference(), failure);
            }
        } finally {
            synchronized (this) {
                readers.remove(reader);
            }
            startReaders();
        }
    }

    private boolean rememberFailure(Key key) {
        // put returns the previous value, so first is true only for a new failure. For example,
        // with 1025 failures the loop drops the least recently accessed one.
        boolean first = failed.put(key, Boolean.TRUE) == null;
        while (failed.size() > MAX_FAILURES) {
            failed.remove(failed.keySet().iterator().next());
        }
        return first;
    }

    private void discardAbandonedRequests(long now) {
        // Only queued requests are pruned. A request already handed to a reader has left the queue
        // and stays pending until its read ends.
        if (now - lastPrune < TimeUnit.SECONDS.toNanos(1)) return;
        lastPrune = now;
        queue.removeIf(request -> {
            // For example, a request touched at 0 s is kept at 29.5 s and removed by a pass at 31
            // s.
            if (now - request.touched < REQUEST_LIFETIME) return false;
            pending.remove(request.key, request);
            return true;
        });
    }

    /**
     * Uses the same test as makeRoom without removing anything, so readers start only if one of
     * them could go on to read.
     */
    private boolean hasRoom(long now) {
        if (images.size() + reservations < capacity) return true;
        return images.values().stream().anyMatch(pixels ->
                pixels.consumed || now - pixels.request.touched >= REQUEST_LIFETIME);
    }

    /**
     * Evicts at most one entry, because each caller adds one image or reservation. For example,
     * with capacity 4, three images and one reservation, one eligible entry is removed, and the
     * reader's reservation brings the total back to 4.
     */
    private boolean makeRoom(long now) {
        if (images.size() + reservations < capacity) return true;
        Iterator<Pixels> iterator = images.values().iterator();
        while (iterator.hasNext()) {
            Pixels pixels = iterator.next();
            // Consumed pixels and abandoned entries are evicted whenever a new image needs room.
            if (pixels.consumed || now - pixels.request.touched >= REQUEST_LIFETIME) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    private static Key key(MapStorage storage, MapStorage.ImageReference reference) {
        return new Key(Objects.requireNonNull(storage), Objects.requireNonNull(reference));
    }
}
