/*
 * Keeps one receipt per produced map artwork, covering its inventory delivery state and its
 * payment state, both in memory and as one properties file per artwork in a "deliveries" folder.
 * The constructor loads and checks every file; after that, create and update persist a record
 * through save before callers see it, and pruneCompleted deletes finished receipts. Each write
 * goes to a synced temp file, which is then atomically renamed over the target. The directory is
 * synced too, except when os.name contains "win". After any failed write or delete, the healthy
 * flag stays false and every later save or prune fails.
 */
package cn.alnetec.reColorfulMap.storage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Durably-written delivery and payment receipts for produced artworks. */
public final class PendingDeliveryStore {
    /**
     * Resolved once from the real path of the plugin folder; every receipt file and temp file
     * lives directly inside it.
     */
    private final Path directory;

    public enum Delivery { PENDING, DELIVERING, DELIVERED }
    public enum Payment { UNPAID, CHARGING, PAID, REFUNDING, REFUNDED }

    /** Durable inventory delivery and currency settlement state for one produced map artwork. */
    public record Entry(UUID artwork, UUID owner, Delivery delivery, Payment payment, double amount, long createdAt) {
        /** Rejects incomplete or nonsensical receipts. */
        public Entry {
            Objects.requireNonNull(artwork);
            Objects.requireNonNull(owner);
            Objects.requireNonNull(delivery);
            Objects.requireNonNull(payment);
            // A zero amount is accepted; a negative amount, NaN, an infinite amount or a negative
            // timestamp is rejected, so a loaded or changed receipt can never hold one.
            if (!Double.isFinite(amount) || amount < 0 || createdAt < 0) {
                throw new IllegalArgumentException("Invalid delivery receipt");
            }
        }

        /** Returns a copy with only the delivery state changed. */
        public Entry delivery(Delivery value) { return new Entry(artwork, owner, value, payment, amount, createdAt); }

        /** Returns a copy with only the payment state changed. */
        public Entry payment(Payment value) { return new Entry(artwork, owner, delivery, value, amount, createdAt); }

        /** Indicates a state in progress, whose external outcome may be unknown after a crash. */
        public boolean uncertain() { return delivery == Delivery.DELIVERING || payment == Payment.CHARGING || payment == Payment.REFUNDING; }
    }

    /**
     * Mirrors the files on disk, keyed by artwork; an entry is only put here after its file has
     * been renamed into place.
     */
    private final ConcurrentMap<UUID, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Once false, save and pruneCompleted throw, so nothing more is written until a new store is
     * built.
     */
    private boolean healthy = true;

    /** Loads the existing receipt directory and validates every state file. */
    public PendingDeliveryStore(Path pluginDataDirectory) throws IOException {
        Files.createDirectories(pluginDataDirectory);
        // toRealPath resolves links in the parent path, and the next check refuses a link at
        // "deliveries" itself.
        directory = pluginDataDirectory.toRealPath().resolve("deliveries");
        if (Files.isSymbolicLink(directory)) throw new IOException("Delivery directory must not be a symbolic link");
        Files.createDirectories(directory);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.properties")) {
            for (Path file : files) {
                // Any entry that is not a regular file, or is over 16 KiB, aborts loading of the
                // whole store.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 16 * 1024L) throw new IOException("Invalid delivery receipt: " + file);
                Entry entry = read(file);
                // The file name must be the canonical artwork UUID plus ".properties", and a
                // non-null result from put means a second file for the same artwork.
                if (!file.getFileName().toString().equals(entry.artwork() + ".properties") || entries.put(entry.artwork(), entry) != null) throw new IOException("Delivery receipt identity mismatch: " + file);
            }
        }
    }

    /** Returns the current receipt for an artwork. */
    public Optional<Entry> find(UUID artwork) { return Optional.ofNullable(entries.get(artwork)); }

    /** Lists undelivered receipts for an owner, oldest first. */
    public List<Entry> list(UUID owner) {
        // Not synchronized; it reads a live view of the concurrent map and sorts by ascending
        // createdAt.
        return entries.values().stream().filter(entry -> entry.owner().equals(owner) && entry.delivery() != Delivery.DELIVERED).sorted(Comparator.comparingLong(Entry::createdAt)).toList();
    }

    /** Creates and syncs an initial receipt. */
    public synchronized Entry create(UUID artwork, UUID owner, double amount) throws IOException {
        // Checked under the instance lock, so two creates for one artwork cannot both get through.
        if (entries.containsKey(artwork)) throw new IOException("A delivery receipt already exists for " + artwork);
        Entry entry = new Entry(artwork, owner, Delivery.PENDING, Payment.UNPAID, amount, System.currentTimeMillis());
        save(entry);
        return entry;
    }

    /** Removes delivered receipts whose artworks are no longer present. */
    public synchronized int pruneCompleted(Predicate<UUID> artworkMissing) throws IOException {
        if (!healthy) throw new IOException("Delivery storage requires a restart");
        int removed = 0;
        // Walks a fixed copy, so removing entries below does not change what is being iterated.
        for (Entry entry : List.copyOf(entries.values())) {
            if (entry.delivery() == Delivery.DELIVERED && artworkMissing.test(entry.artwork())) {
                try {
                    // The file is deleted before the map entry is removed; if the delete fails,
                    // the receipt stays in memory and the store becomes unhealthy.
                    Files.delete(directory.resolve(entry.artwork() + ".properties"));
                    entries.remove(entry.artwork());
                    removed++;
                } catch (IOException failure) {
                    healthy = false;
                    throw failure;
                }
            }
        }
        // The directory is synced only when something was deleted, which makes the removals
        // durable.
        if (removed > 0 && !System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); } catch (IOException failure) { healthy = false; throw failure; }
        }
        return removed;
    }

    /** Applies a transition from the expected current receipt and persists it before returning. */
    public synchronized Entry update(Entry expected, UnaryOperator<Entry> change) throws IOException {
        // Record equality compares all six fields, so this acts as a compare-and-set: if two
        // callers hold the same PENDING entry and one moves it to DELIVERING, the other's update
        // fails here.
        if (!expected.equals(entries.get(expected.artwork()))) throw new IOException("Delivery state changed; retry the operation");
        Entry next = Objects.requireNonNull(change.apply(expected));
        // Only the delivery and payment states may change; amount can be compared with != because
        // the constructor has already ruled out NaN.
        if (!next.artwork().equals(expected.artwork()) || !next.owner().equals(expected.owner()) || next.amount() != expected.amount() || next.createdAt() != expected.createdAt()) throw new IOException("Receipt identity and quoted price cannot be changed");
        save(next);
        return next;
    }

    private void save(Entry entry) throws IOException {
        if (!healthy) throw new IOException("Delivery storage requires a server restart after a failed write");
        Properties values = new Properties();
        values.setProperty("version", "1");
        values.setProperty("artwork", entry.artwork().toString());
        values.setProperty("owner", entry.owner().toString());
        values.setProperty("delivery", entry.delivery().name());
        values.setProperty("payment", entry.payment().name());
        values.setProperty("amount", Double.toString(entry.amount()));
        values.setProperty("created-at", Long.toString(entry.createdAt()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        values.store(bytes, "ReColorfulMap delivery receipt");
        // Creating the temp file in the target directory keeps the rename on one file system, as
        // ATOMIC_MOVE requires.
        Path temporary = Files.createTempFile(directory, ".receipt-", ".tmp");
        try {
            // write may store only part of the buffer, hence the loop; force(true) makes the bytes
            // durable before the rename exposes them.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) { ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray()); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true); }
            Path target = directory.resolve(entry.artwork() + ".properties");
            if (Files.isSymbolicLink(target)) throw new IOException("Delivery receipt must not be a symbolic link");
            // A reader sees either the old receipt or the new one, never a partly written file; on
            // success the temp path is gone, so the cleanup in finally does nothing.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // If the directory sync below fails, memory already holds the new state while the
            // store is marked unhealthy.
            entries.put(entry.artwork(), entry);
            // Sync the directory so the rename itself is durable.
            if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); }
        } catch (IOException failure) {
            healthy = false;
            throw failure;
        } finally { Files.deleteIfExists(temporary); }
    }

    private static Entry read(Path file) throws IOException {
        Properties values = new Properties();
        try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) { values.load(input); }
        // A missing property reaches fromString, valueOf or the parse calls as null, and their
        // runtime exceptions are wrapped as an IOException that names the file.
        try {
            if (!"1".equals(values.getProperty("version"))) throw new IllegalArgumentException("Unknown receipt version");
            UUID artwork = UUID.fromString(values.getProperty("artwork"));
            UUID owner = UUID.fromString(values.getProperty("owner"));
            // UUID.fromString also accepts forms such as uppercase hex, which would not match the
            // lowercase file name the constructor expects; the round trip through toString rejects
            // those.
            if (!artwork.toString().equals(values.getProperty("artwork")) || !owner.toString().equals(values.getProperty("owner"))) throw new IllegalArgumentException("Non-canonical receipt UUID");
            return new Entry(artwork, owner, Delivery.valueOf(values.getProperty("delivery")), Payment.valueOf(values.getProperty("payment")), Double.parseDouble(values.getProperty("amount")), Long.parseLong(values.getProperty("created-at")));
        } catch (RuntimeException failure) { throw new IOException("Invalid delivery receipt: " + file, failure); }
    }
}
