/*
 * Exercises PendingDeliveryStore in a JUnit temporary folder: creating receipts, compare-and-set
 * updates, reloading receipts into a fresh store on the same folder, refusing to open over a
 * malformed receipt file, and pruning delivered receipts. Persistence is checked by building a
 * second store with new PendingDeliveryStore on the same root and comparing what it finds with
 * what the first store returned. Receipt files are read directly as
 * deliveries/<artwork>.properties under the root, both to copy a good file and to plant bad or
 * stray ones. The owner field lets each test tell its own receipts from a foreign one in
 * list(owner).
 */
package cn.alnetec.reColorfulMap.storage;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Delivery;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Entry;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Payment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PendingDeliveryStoreTest {
    @TempDir
    Path data;

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own random
     * owner.
     */
    private final UUID owner = UUID.randomUUID();

    @Test
    void updateIsCompareAndSetAndKeepsIdentityAndPrice() throws IOException {
        PendingDeliveryStore store = new PendingDeliveryStore(data);
        UUID artwork = UUID.randomUUID();
        // A new receipt starts PENDING and UNPAID, with the given amount and a creation time
        // chosen by the store.
        Entry created = store.create(artwork, owner, 7.5);
        assertEquals(new Entry(artwork, owner, Delivery.PENDING, Payment.UNPAID, 7.5, created.createdAt()), created);
        // A second create for the same artwork is refused even with a different amount, so there
        // is at most one receipt per artwork.
        assertThrows(IOException.class, () -> store.create(artwork, owner, 1.0));

        // update takes the receipt the caller last saw plus a transformation; the result becomes
        // the stored receipt and the caller's new token for the next update.
        Entry delivering = store.update(created, entry -> entry.delivery(Delivery.DELIVERING));
        assertEquals(Delivery.DELIVERING, delivering.delivery());
        // A transition built on the replaced receipt is refused and changes nothing.
        assertThrows(IOException.class, () -> store.update(created, entry -> entry.payment(Payment.PAID)));
        assertEquals(Optional.of(delivering), store.find(artwork));

        // Each change alters exactly one of artwork, owner, amount or createdAt, the fields update
        // must keep fixed.
        List<UnaryOperator<Entry>> forbidden = List.of(
                entry -> new Entry(UUID.randomUUID(), entry.owner(), entry.delivery(), entry.payment(), entry.amount(), entry.createdAt()),
                entry -> new Entry(entry.artwork(), UUID.randomUUID(), entry.delivery(), entry.payment(), entry.amount(), entry.createdAt()),
                entry -> new Entry(entry.artwork(), entry.owner(), entry.delivery(), entry.payment(), 0.0, entry.createdAt()),
                entry -> new Entry(entry.artwork(), entry.owner(), entry.delivery(), entry.payment(), entry.amount(), entry.createdAt() + 1));
        for (UnaryOperator<Entry> change : forbidden)
            assertThrows(IOException.class, () -> store.update(delivering, change.andThen(entry -> entry.payment(Payment.PAID))::apply));
        assertEquals(Optional.of(delivering), store.find(artwork));
        // Still one receipt for this owner, so no refused change left a copy behind.
        assertEquals(1, store.list(owner).size());
        // A refused transition writes nothing, so the store stays usable.
        Entry paid = store.update(delivering, entry -> entry.payment(Payment.PAID));
        // A store opened afresh on the same folder reads the PAID state from disk.
        assertEquals(Optional.of(paid), new PendingDeliveryStore(data).find(artwork));
    }

    @Test
    void receiptsReloadAfterReopening() throws IOException, InterruptedException {
        PendingDeliveryStore store = new PendingDeliveryStore(data);
        Entry first = store.create(UUID.randomUUID(), owner, 0.0);
        // The 2 ms pause puts first strictly before second, which the oldest-first list check
        // relies on; second and done may share a millisecond, but done is delivered and so left
        // out of the list.
        Thread.sleep(2);
        Entry second = store.create(UUID.randomUUID(), owner, 12.25);
        Entry done = store.create(UUID.randomUUID(), owner, 1.0);
        // A receipt of another owner, which list(owner) must skip.
        Entry foreign = store.create(UUID.randomUUID(), UUID.randomUUID(), 3.0);
        Entry charging = store.update(second, entry -> entry.delivery(Delivery.DELIVERING).payment(Payment.CHARGING));
        Entry delivered = store.update(done, entry -> entry.delivery(Delivery.DELIVERED));
        // A stray temporary file in the deliveries folder must not stop the reopened store from
        // loading.
        Files.writeString(data.resolve("deliveries").resolve(".receipt-leftover.tmp"), "partial");

        PendingDeliveryStore reopened = new PendingDeliveryStore(data);
        assertEquals(Optional.of(first), reopened.find(first.artwork()));
        assertEquals(Optional.of(charging), reopened.find(second.artwork()));
        assertEquals(Optional.of(delivered), reopened.find(done.artwork()));
        assertEquals(Optional.of(foreign), reopened.find(foreign.artwork()));
        // The CHARGING receipt reports uncertain() after reloading.
        assertTrue(reopened.find(second.artwork()).orElseThrow().uncertain());
        // Undelivered receipts of this owner only, oldest first.
        assertEquals(List.of(first, charging), reopened.list(owner));
    }

    @Test
    void badReceiptFilesRefuseTheLoad() throws IOException {
        UUID artwork = UUID.randomUUID();
        // The good store lives under its own subfolder so its file can serve as a template without
        // being disturbed by the cases.
        new PendingDeliveryStore(data.resolve("good")).create(artwork, owner, 2.0);
        String good = Files.readString(data.resolve("good/deliveries/" + artwork + ".properties"));
        // Each case is a file name and content: a name that does not match the artwork inside,
        // version 2, an upper-case UUID, an unknown payment state, a negative amount, and a 17 KiB
        // file of x characters.
        String[][] cases = {
                { UUID.randomUUID() + ".properties", good },
                { artwork + ".properties", good.replace("version=1", "version=2") },
                { artwork + ".properties", good.replace("artwork=" + artwork, "artwork=" + artwork.toString().toUpperCase()) },
                { artwork + ".properties", good.replace("payment=UNPAID", "payment=LOST") },
                { artwork + ".properties", good.replace("amount=2.0", "amount=-2.0") },
                { artwork + ".properties", "x".repeat(17 * 1024) } };
        for (int i = 0; i < cases.length; i++) {
            // Every case gets its own root so each store sees exactly one bad file.
            Path folder = Files.createDirectories(data.resolve("case" + i).resolve("deliveries"));
            Files.writeString(folder.resolve(cases[i][0]), cases[i][1]);
            // The store's root is the parent of the deliveries folder, so the parent is what gets
            // passed.
            assertThrows(IOException.class, () -> new PendingDeliveryStore(folder.getParent()), "case " + i);
        }
        // The good store still opens and keeps its amount, showing the cases never touched it.
        assertEquals(2.0, new PendingDeliveryStore(data.resolve("good")).find(artwork).orElseThrow().amount());
    }

    @Test
    void pruneCompletedRemovesOnlyDeliveredReceiptsOfMissingArtworks() throws IOException {
        PendingDeliveryStore store = new PendingDeliveryStore(data);
        Entry gone = store.update(store.create(UUID.randomUUID(), owner, 1.0), entry -> entry.delivery(Delivery.DELIVERED));
        Entry present = store.update(store.create(UUID.randomUUID(), owner, 1.0), entry -> entry.delivery(Delivery.DELIVERED));
        Entry pending = store.create(UUID.randomUUID(), owner, 1.0);
        Entry delivering = store.update(store.create(UUID.randomUUID(), owner, 1.0), entry -> entry.delivery(Delivery.DELIVERING));
        // Only gone is both DELIVERED and in missing; present is delivered but not missing, and
        // pending and delivering are missing but not delivered, so one receipt is pruned.
        Set<UUID> missing = Set.of(gone.artwork(), pending.artwork(), delivering.artwork());

        assertEquals(1, store.pruneCompleted(missing::contains));
        assertEquals(Optional.empty(), store.find(gone.artwork()));
        // Pruning deletes the receipt file as well as the in-memory entry.
        assertFalse(Files.exists(data.resolve("deliveries").resolve(gone.artwork() + ".properties")));
        PendingDeliveryStore reopened = new PendingDeliveryStore(data);
        assertEquals(Optional.empty(), reopened.find(gone.artwork()));
        for (Entry kept : List.of(present, pending, delivering)) assertEquals(Optional.of(kept), reopened.find(kept.artwork()));
        // A second prune finds nothing more to remove and returns 0.
        assertEquals(0, reopened.pruneCompleted(missing::contains));
    }
}
