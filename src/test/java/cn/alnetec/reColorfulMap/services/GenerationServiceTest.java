/*
 * Exercises GenerationService's manual receipt resolution and its claim path. Each test opens a
 * PendingDeliveryStore and a service over a temporary folder, with a generator that fails if
 * called and a platform that fails on any player effect. That setup shows resolveNow touches only
 * the receipt. The resolution tests force a receipt into a given delivery and payment state, apply
 * one resolution word, and check the new state. On a refusal they check the expected language text
 * and that the stored entry did not change. A refusal must not block later resolutions. The claim
 * test checks that a paid but undelivered map is handed over on a later claim without a second
 * charge.
 */
package cn.alnetec.reColorfulMap.services;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Delivery;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Entry;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore.Payment;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationServiceTest {
    /** Manual resolution only rewrites the receipt: any player effect is a fault. */
    private static final class NoPlayerEffects implements GenerationService.Platform {
        public void schedule(Player player, Runnable task, Runnable retired) { fail("scheduled player work"); }
        /**
         * Assertions.fail is generic in its return type and always throws, so it can stand as the
         * return value of item and balance.
         */
        public ItemStack item(Player player, MapStorage.Artwork artwork, BufferedImage thumbnail) { return fail("built an item"); }
        public void deliver(Player player, ItemStack item) { fail("delivered an item"); }
        public double balance(Player player) { return fail("read a balance"); }
        public void withdraw(Player player, double amount) { fail("withdrew money"); }
        public void refund(Player player, double amount) { fail("refunded money"); }
        public void info(Player player, String message, Object... arguments) { fail("sent " + message); }
        public void error(Player player, String message, Object... arguments) { fail("sent " + message); }
    }

    @TempDir
    Path data;

    private PendingDeliveryStore receipts;
    private GenerationService service;

    @BeforeEach
    void open() throws IOException {
        receipts = new PendingDeliveryStore(data);
        // The generator lambda fails if called: none of these tests downloads or builds an image.
        service = new GenerationService(new MapStorage(data), receipts, GenerationService.executor(1, 1),
                (url, scale, settings) -> fail("generated"), new NoPlayerEffects());
    }

    @AfterEach
    void close() { service.close(); }

    /**
     * Creates a receipt for a fresh artwork and owner at amount 4.0, then forces it into the
     * delivery and payment states under test; the artwork UUID is the key for every later lookup.
     */
    private UUID receipt(Delivery delivery, Payment payment) throws IOException {
        UUID artwork = UUID.randomUUID();
        receipts.update(receipts.create(artwork, UUID.randomUUID(), 4.0), entry -> entry.delivery(delivery).payment(payment));
        return artwork;
    }

    private void resolves(Delivery delivery, Payment payment, String resolution, Delivery toDelivery, Payment toPayment)
            throws IOException {
        UUID artwork = receipt(delivery, payment);
        // Joining both states with a slash gives one readable failure message such as
        // DELIVERING/UNPAID instead of two separate asserts.
        Entry resolved = service.resolveNow(artwork, resolution);
        assertEquals(toDelivery + "/" + toPayment, resolved.delivery() + "/" + resolved.payment(),
                delivery + "/" + payment + " " + resolution);
        // The store must hold exactly the returned entry, and the 4.0 amount must survive the
        // rewrite.
        assertEquals(Optional.of(resolved), receipts.find(artwork));
        assertEquals(4.0, resolved.amount());
    }

    private void refused(Delivery delivery, Payment payment, String resolution, String message) throws IOException {
        UUID artwork = receipt(delivery, payment);
        // Snapshot taken before the attempt, so the last assert proves a refusal writes nothing.
        Entry before = receipts.find(artwork).orElseThrow();
        // Exception.class accepts both kinds of refusal checked below: IllegalArgumentException
        // for a bad word and IOException for a missing or delivered receipt.
        Exception failure = assertThrows(Exception.class, () -> service.resolveNow(artwork, resolution),
                delivery + "/" + payment + " " + resolution);
        assertEquals(message, failure.getMessage());
        assertEquals(Optional.of(before), receipts.find(artwork));
    }

    @Test
    void allowedResolutionsRewriteTheReceipt() throws IOException {
        // A delivery word changes only the delivery state and a payment word only the payment
        // state; for example, paid turns DELIVERING/CHARGING into DELIVERING/PAID.
        resolves(Delivery.DELIVERING, Payment.UNPAID, "pending", Delivery.PENDING, Payment.UNPAID);
        resolves(Delivery.DELIVERING, Payment.CHARGING, "delivered", Delivery.DELIVERED, Payment.CHARGING);
        resolves(Delivery.DELIVERING, Payment.CHARGING, "paid", Delivery.DELIVERING, Payment.PAID);
        resolves(Delivery.PENDING, Payment.REFUNDING, "paid", Delivery.PENDING, Payment.PAID);
        resolves(Delivery.DELIVERING, Payment.CHARGING, "unpaid", Delivery.DELIVERING, Payment.UNPAID);
        resolves(Delivery.PENDING, Payment.REFUNDING, "refunded", Delivery.PENDING, Payment.REFUNDED);
    }

    @Test
    void refusedResolutionsLeaveTheReceiptAlone() throws IOException {
        // Pending is refused while a payment is CHARGING or REFUNDING. Paid is refused from
        // UNPAID, unpaid from REFUNDING and refunded from PAID. Resolution words are
        // case-sensitive, and a delivered receipt accepts no change.
        refused(Delivery.DELIVERING, Payment.CHARGING, "pending", Language.mapManage.resolvePaymentFirst);
        refused(Delivery.PENDING, Payment.REFUNDING, "pending", Language.mapManage.resolvePaymentFirst);
        refused(Delivery.PENDING, Payment.UNPAID, "paid", Language.mapManage.invalidResolution);
        refused(Delivery.PENDING, Payment.REFUNDING, "unpaid", Language.mapManage.invalidResolution);
        refused(Delivery.PENDING, Payment.PAID, "refunded", Language.mapManage.invalidResolution);
        refused(Delivery.PENDING, Payment.UNPAID, "PENDING", Language.mapManage.invalidResolution);
        refused(Delivery.DELIVERED, Payment.PAID, "pending", Language.mapManage.alreadyDelivered);
        // An artwork with no receipt fails with an IOException carrying the not-found text.
        IOException missing = assertThrows(IOException.class, () -> service.resolveNow(UUID.randomUUID(), "delivered"));
        assertEquals(Language.mapManage.notFound, missing.getMessage());
    }

    @Test
    void aRefusalReleasesTheReceiptForTheNextResolution() throws IOException {
        UUID artwork = receipt(Delivery.DELIVERING, Payment.CHARGING);
        // The refused pending must not leave the receipt held: unpaid, then pending (allowed now
        // that payment is UNPAID), then delivered, each succeed in turn.
        assertThrows(IllegalArgumentException.class, () -> service.resolveNow(artwork, "pending"));
        assertEquals(Payment.UNPAID, service.resolveNow(artwork, "unpaid").payment());
        assertEquals(Delivery.PENDING, service.resolveNow(artwork, "pending").delivery());
        assertEquals(Delivery.DELIVERED, service.resolveNow(artwork, "delivered").delivery());
        IOException again = assertThrows(IOException.class, () -> service.resolveNow(artwork, "pending"));
        assertEquals(Language.mapManage.alreadyDelivered, again.getMessage());
        // A new store over the same folder reads DELIVERED, so the final state was persisted in
        // the data folder.
        assertEquals(Delivery.DELIVERED, new PendingDeliveryStore(data).find(artwork).orElseThrow().delivery());
    }

    @Test
    void aPlayerWhoLeavesAfterPayingClaimsTheMapLaterWithoutPayingAgain() throws Exception {
        BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        // The same blank 128 x 128 tile fills all three of create's image arguments, giving the
        // claim a stored artwork to hand over.
        UUID artwork = new MapStorage(data).create(tile, tile, tile).id();
        UUID owner = UUID.randomUUID();
        // The receipt prices the map at 6.0 and names the owner whose proxy player claims it
        // below.
        receipts.create(artwork, owner, 6.0);
        // Only getUniqueId answers, with the owner; every other Player method returns null.
        Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, arguments) -> method.getName().equals("getUniqueId") ? owner : null);
        List<String> effects = new CopyOnWriteArrayList<>();
        // The player is there for the price check and the charge, and gone before the map is handed over.
        AtomicInteger presentFor = new AtomicInteger(2);
        GenerationService.Platform platform = new GenerationService.Platform() {
            // Each scheduled call uses up one unit of presence: the first two run the task, and
            // later ones run retired as if the player had left.
            public void schedule(Player p, Runnable task, Runnable retired) { (presentFor.getAndDecrement() > 0 ? task : retired).run(); }
            public ItemStack item(Player p, MapStorage.Artwork a, BufferedImage thumbnail) { return new ItemStack(Material.FILLED_MAP); }
            public void deliver(Player p, ItemStack item) { effects.add("item"); }
            public double balance(Player p) { return 100.0; }
            public void withdraw(Player p, double amount) { effects.add("withdraw " + amount); }
            public void refund(Player p, double amount) { effects.add("refund " + amount); }
            public void info(Player p, String message, Object... arguments) {}
            public void error(Player p, String message, Object... arguments) {}
        };
        ThreadPoolExecutor worker = GenerationService.executor(1, 4);
        GenerationService paying = new GenerationService(new MapStorage(data), receipts, worker,
                (url, scale, settings) -> fail("generated"), platform);
        try {
            paying.claim(player, artwork);
            // With one worker, this empty job can finish only after the claim's queued work, so
            // the receipt is read once that work is done.
            worker.submit(() -> {}).get(5, TimeUnit.SECONDS);
            Entry left = receipts.find(artwork).orElseThrow();
            // The charge went through but the hand-over was retired, so the receipt is left
            // PENDING and PAID.
            assertEquals("PENDING/PAID", left.delivery() + "/" + left.payment());
            // The player is now present for every later scheduled call, so the second claim can
            // hand the map over.
            presentFor.set(100);
            paying.claim(player, artwork);
            worker.submit(() -> {}).get(5, TimeUnit.SECONDS);
            // Only the first withdrawal and the item appear: the second claim charged nothing, and
            // nothing was refunded.
            assertEquals(List.of("withdraw 6.0", "item"), effects);
            assertEquals(Delivery.DELIVERED, receipts.find(artwork).orElseThrow().delivery());
        } finally {
            // Closed in finally so the worker of this extra service stops even when an assert
            // fails.
            paying.close();
        }
    }
}
