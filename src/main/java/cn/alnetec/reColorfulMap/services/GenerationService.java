/*
 * Runs image-to-map generation on a bounded worker pool and turns each finished artwork into an
 * item for its player, recording payment and handover step by step in a durable receipt store.
 * submit queues at most one job per player; the worker generates the artwork, prices it, writes a
 * receipt and then calls deliver. deliver checks the balance, marks the receipt DELIVERING,
 * charges through CHARGING to PAID, hands the item over and marks it DELIVERED. Each player-side
 * step goes through onPlayer, which schedules it for the player and blocks the worker until it
 * finishes. The claims set allows one delivery, claim, recovery or resolution per artwork at a
 * time, and close stops new work, cancels unpersisted jobs and fails every waiting player step.
 */
package cn.alnetec.reColorfulMap.services;

import cn.alnetec.reColorfulMap.Configuration;
import cn.alnetec.reColorfulMap.ImageMapGenerator;
import cn.alnetec.reColorfulMap.ImageMapItem;
import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.storage.PendingDeliveryStore;
import cn.alnetec.reColorfulMap.utils.Notification;
import cn.alnetec.reColorfulMap.utils.Scheduler;
import cn.alnetec.reColorfulMap.utils.VaultConnect.TransactionRejectedException;
import cn.alnetec.reColorfulMap.utils.VaultConnect.VaultConnect;
import cn.alnetec.reColorfulMap.utils.XLogger;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Bounded local generation with durable delivery and payment receipts.
 *
 * <p>The expensive generation runs on worker threads; player operations are
 * scheduled back to the player. Delivery attempts record money and item
 * issuance in the receipt store; uncertain receipts are made inspectable
 * instead of blindly repeating an external economy operation.
 */
public final class GenerationService implements AutoCloseable {
    private final MapStorage storage;
    private final PendingDeliveryStore receipts;
    private final ThreadPoolExecutor executor;
    private final Generator generator;
    private final Platform platform;
    /**
     * At most one Job per owner UUID. An entry leaves when its task finishes, when a still-queued
     * task is withdrawn by cancel, when submission is rejected, or when close clears the map.
     */
    private final ConcurrentMap<UUID, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Artwork ids with an attempt in flight. A false result from add is how every path detects a
     * concurrent attempt, and each path removes the id when it ends.
     */
    private final Set<UUID> claims = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guards ownerWaits and the closed check in onPlayer. Because onPlayer checks closed and
     * registers under this lock, and close fails the set under the same lock after setting closed,
     * no waiting player step can be missed by close.
     */
    private final Object ownerWaitLock = new Object();
    private final Set<CompletableFuture<?>> ownerWaits = new HashSet<>();

    /**
     * Wires production pieces: a receipt store opened and pruned under the data directory, a fixed
     * pool sized from the settings, a generator that passes each job's snapshot limits to
     * ImageMapGenerator, and the Bukkit platform.
     */
    public GenerationService(MapStorage storage, Path pluginDataDirectory,
                             Configuration.GenerationSettings settings) throws IOException {
        this(storage, openReceipts(pluginDataDirectory), executor(
                        settings.workers(), settings.queueCapacity()),
                (url, scale, config) -> ImageMapGenerator.generate(storage, url, scale,
                        config.maxFrameX(), config.maxFrameY(),
                        config.addressWhiteList(), config.download()),
                new BukkitPlatform());
    }

    /**
     * The predicate handed to pruneCompleted reports an artwork as gone only when its directory
     * under maps does not exist; with NOFOLLOW_LINKS a symbolic link at that path counts as
     * present even if its target is missing.
     */
    private static PendingDeliveryStore openReceipts(Path directory) throws IOException {
        PendingDeliveryStore store = new PendingDeliveryStore(directory);
        store.pruneCompleted(artwork -> Files.notExists(
                directory.resolve("maps").resolve(artwork.toString()), LinkOption.NOFOLLOW_LINKS));
        return store;
    }

    /**
     * Takes every collaborator ready-made and does no I/O of its own; the public constructor
     * delegates here.
     */
    GenerationService(MapStorage storage, PendingDeliveryStore receipts,
                      ThreadPoolExecutor executor, Generator generator, Platform platform) {
        this.storage = storage;
        this.receipts = receipts;
        this.executor = executor;
        this.generator = generator;
        this.platform = platform;
    }

    /**
     * Core and maximum sizes are both workers, so the pool never grows or shrinks and the zero
     * keep-alive has no effect. With workers 2 and capacity 3, two tasks run, three wait, and a
     * sixth concurrent task is rejected by AbortPolicy; callers turn that
     * RejectedExecutionException into serverBusy. A capacity of 0 uses a SynchronousQueue,
     * accepting a task only when a thread is free.
     */
    static ThreadPoolExecutor executor(int workers, int queueCapacity) {
        return new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                queueCapacity == 0 ? new SynchronousQueue<>() : new ArrayBlockingQueue<>(queueCapacity),
                runnable -> {
                    // Daemon threads do not keep the JVM alive at shutdown.
                    Thread thread = new Thread(runnable, "ReColorfulMap-generation");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    public void submit(Player player, String url, float scale) {
        // The configuration snapshot is taken on the calling thread, so the job keeps the settings
        // in force when the command was issued.
        Configuration.Snapshot settings = Configuration.snapshot();
        Job job = new Job(player.getUniqueId());

        if (closed.get()) {
            platform.error(player, Language.toMapCommand.serverBusy);
            return;
        }
        // putIfAbsent makes a second command from the same player answer generatingMap instead of
        // queuing a duplicate job.
        if (jobs.putIfAbsent(job.owner, job) != null) {
            platform.info(player, Language.toMapCommand.generatingMap);
            return;
        }
        // Until this assignment a concurrent cancel sees a null future and only sets the flags,
        // which generate checks first. The subclass marks started when a worker picks the task up
        // and removes its jobs entry with remove(key, value), so only this exact job is ever
        // removed.
        job.future = new FutureTask<Void>(() -> {
            generate(player, job, url, scale, settings);
            return null;
        }) {
            @Override
            public void run() {
                job.started = true;
                try {
                    super.run();
                } finally {
                    jobs.remove(job.owner, job);
                }
            }
        };
        try {
            executor.execute(job.future);
            platform.info(player, Language.toMapCommand.generatingMap);
        } catch (RejectedExecutionException failure) {
            // Undoing the registration lets the player retry once the pool has room.
            jobs.remove(job.owner, job);
            platform.error(player, Language.toMapCommand.serverBusy);
        }
    }

    /**
     * Cancelled is checked before started, so a cancelled job reports cancelling whether it is
     * still queued or already running.
     */
    public String status(UUID owner) {
        Job job = jobs.get(owner);
        return job == null
                ? Language.mapManage.idle
                : job.cancelled.get()
                        ? Language.mapManage.cancelling
                        : job.started ? Language.mapManage.running : Language.mapManage.queued;
    }

    /**
     * Withdraws the player's queued or running work before its durable receipt
     * is written. Queued jobs are removed from the executor immediately so their
     * queue slot is freed; running jobs are interrupted.
     */
    public boolean cancel(UUID owner) {
        Job job = jobs.get(owner);
        if (job == null) {
            return false;
        }

        // Locking on the job pairs with generate and close: once persisting is set under this
        // lock, cancel no longer interrupts the worker, so no interrupt lands during the receipt
        // write.
        synchronized (job) {
            // cancel and the worker's delivery step both flip this flag from true to false, so
            // exactly one of them wins, and a second cancel returns false.
            if (!job.acceptingCancellation.compareAndSet(true, false)) {
                return false;
            }
            job.cancelled.set(true);
            FutureTask<Void> future = job.future;
            // When persisting is already set the worker keeps running; it sees cancelled after the
            // receipt write and returns before delivery, leaving the written receipt for a later
            // claim.
            if (future != null && !job.persisting) {
                // Interrupt promptly instead of waiting for the generation to finish.
                future.cancel(true);
                if (executor.remove(future)) {
                    // remove(...) prevents the task from beginning. Removing it
                    // here keeps status truthful and the slot immediately usable.
                    jobs.remove(owner, job);
                }
            }
            return true;
        }
    }

    /**
     * Both read the receipt store, so they show persisted state rather than in-memory jobs.
     */
    public List<PendingDeliveryStore.Entry> pending(UUID owner) {
        return receipts.list(owner);
    }

    public Optional<PendingDeliveryStore.Entry> inspect(UUID artwork) {
        return receipts.find(artwork);
    }

    private void generate(Player player, Job job, String url, float scale,
                          Configuration.Snapshot settings) {
        try {
            // Skips generation for a job cancelled while queued or a service already closing.
            if (job.cancelled.get() || closed.get()) {
                return;
            }
            MapStorage.Artwork artwork = generator.generate(url, scale, settings);
            // The int factors are widened to double before multiplying: a 3 by 2 artwork at 1.5
            // per map costs 9.0. With the economy disabled the price is 0, and deliver skips every
            // payment step for a zero amount.
            double amount = settings.economy().enable()
                    ? (double) artwork.columns() * artwork.rows() * settings.economy().costPerMap()
                    : 0D;
            if (!Double.isFinite(amount)) {
                // A huge but finite cost-per-map can still overflow the product.
                // Reject it before the first durable-state transition.
                throw new IOException("Generation price exceeds the supported range");
            }
            boolean interrupted;
            synchronized (job) {
                // From here cancellation has lost the race. The interrupt flag
                // is cleared for the disk write and restored afterwards.
                job.persisting = true;
                // Clearing the flag inside the lock keeps cancel from interrupting between setting
                // persisting and this call.
                interrupted = Thread.interrupted();
            }
            try {
                receipts.create(artwork.id(), job.owner, amount); // the money boundary is now durable
            } catch (IOException failure) {
                throw new IOException("Could not save delivery receipt for artwork " + artwork.id(), failure);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // After the write the worker must still take acceptingCancellation; if cancel took it
            // first, or close ran, the receipt stays written and undelivered for claim.
            if (job.cancelled.get() || closed.get()
                    || !job.acceptingCancellation.compareAndSet(true, false)) {
                return;
            }
            BufferedImage thumbnail = storage.read(MapStorage.ImageReference.thumbnail(artwork.id()));
            // If another attempt already holds this artwork, that attempt owns delivery and this
            // job stops.
            if (!claims.add(artwork.id())) {
                return;
            }
            deliver(player, artwork, thumbnail);
        } catch (Exception failure) {
            // Once persisted, the artwork is intentionally kept for a safe retry.
            if (!job.cancelled.get() && !closed.get()) {
                // A cancelled job or a closing service ends silently; only other failures reach
                // the player.
                report(player, failure);
            }
        }
    }

    /**
     * Checks run on the calling thread against the stored receipt. Any owned receipt that is
     * neither DELIVERED nor uncertain proceeds; deliver itself then returns early unless delivery
     * is PENDING.
     */
    public void claim(Player player, UUID artworkId) {
        PendingDeliveryStore.Entry entry = receipts.find(artworkId).orElse(null);
        if (entry == null || !entry.owner().equals(player.getUniqueId())) {
            platform.error(player, Language.mapManage.notOwned);
            return;
        }
        if (entry.delivery() == PendingDeliveryStore.Delivery.DELIVERED) {
            platform.error(player, Language.mapManage.alreadyDelivered);
            return;
        }
        if (entry.uncertain()) {
            platform.error(player, Language.mapManage.needsReview, artworkId);
            return;
        }
        // The id reserved here is released by deliver's finally, or by this task when closing or
        // when loading the artwork fails.
        if (!claims.add(artworkId)) {
            platform.info(player, Language.mapManage.claimInProgress);
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    if (closed.get()) {
                        claims.remove(artworkId);
                        return;
                    }
                    MapStorage.Artwork artwork = storage.artwork(artworkId);
                    BufferedImage thumbnail = storage.read(MapStorage.ImageReference.thumbnail(artworkId));
                    deliver(player, artwork, thumbnail);
                } catch (Exception failure) {
                    claims.remove(artworkId);
                    report(player, failure);
                }
            });
        } catch (RejectedExecutionException failure) {
            claims.remove(artworkId);
            platform.error(player, Language.toMapCommand.serverBusy);
        }
    }

    /**
     * Runs action through the platform scheduler and blocks the calling worker until it ends,
     * rethrowing the action's own exception. The allowed flag lets the action run at most once and
     * never after the waiter gave up: an interrupt or a retired player flips it to false, so a
     * late task fails instead of acting.
     */
    private <T> T onPlayer(Player player, Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        AtomicBoolean allowed = new AtomicBoolean(true);
        synchronized (ownerWaitLock) {
            // Checked under the lock so a step cannot register after close has already failed all
            // waiters.
            if (closed.get()) {
                throw new IOException("The plugin is stopping; delivery was postponed");
            }
            ownerWaits.add(result);
        }
        try {
            platform.schedule(player, () -> {
                if (allowed.compareAndSet(true, false) && !closed.get()) {
                    try {
                        result.complete(action.call());
                    } catch (Exception failure) {
                        result.completeExceptionally(failure);
                    }
                } else {
                    // Reached when the task runs after the waiter gave up or the service closed;
                    // this plain IOException is not a rejection, so deliver does not reopen the
                    // receipt for it.
                    result.completeExceptionally(new IOException("Delivery postponed until the player returns"));
                }
            }, () -> {
                // A retired player's action never runs, so it fails as a definite rejection and
                // deliver reopens the receipt instead of leaving it for review.
                allowed.set(false);
                result.completeExceptionally(new TransactionRejectedException("Delivery postponed until the player returns"));
            });
            try {
                // No timeout: the wait ends when the task runs, the player retires, close fails
                // the future, or the worker is interrupted.
                return result.get();
            } catch (InterruptedException interrupted) {
                allowed.set(false);
                Thread.currentThread().interrupt();
                throw interrupted;
            } catch (ExecutionException failed) {
                // The cause is unwrapped so deliver can test for TransactionRejectedException
                // directly; a cause that is not an Exception, such as an Error, is wrapped in
                // IOException.
                if (failed.getCause() instanceof Exception exception) {
                    throw exception;
                }
                throw new IOException("Player operation failed", failed.getCause());
            }
        } finally {
            synchronized (ownerWaitLock) {
                // Deregistered on every exit, so close only fails steps still waiting.
                ownerWaits.remove(result);
            }
        }
    }

    private void deliver(Player player, MapStorage.Artwork artwork, BufferedImage thumbnail) {
        PendingDeliveryStore.Entry receipt = receipts.find(artwork.id()).orElseThrow();
        // Set just before handover; from then on neither refund nor a reset to PENDING is
        // attempted, since the player may already hold the item.
        AtomicBoolean itemMutationStarted = new AtomicBoolean();
        try {
            if (closed.get()) {
                return;
            }
            // Only a PENDING receipt that is not uncertain is delivered; any other state belongs
            // to an earlier attempt or to review.
            if (receipt.delivery() != PendingDeliveryStore.Delivery.PENDING || receipt.uncertain()) {
                return;
            }
            // Do not schedule delivery work for an artwork that has already
            // been redeemed.
            if (storage.isDeleted(artwork.id())) {
                throw new IOException(Language.imageMapItem.imageCorrupt);
            }

            // An effectively final alias of receipt, usable inside the lambda.
            PendingDeliveryStore.Entry quoted = receipt;
            // First player step checks funds and builds the item without touching money. Null
            // means insufficient funds, already told to the player, and leaves the receipt
            // untouched: a 9.0 price against a balance of 8.5 stops here. A PAID receipt skips the
            // check.
            ItemStack item = onPlayer(player, () -> {
                if (quoted.amount() > 0 && quoted.payment() != PendingDeliveryStore.Payment.PAID) {
                    double balance = platform.balance(player);
                    if (!Double.isFinite(balance)) {
                        throw new IOException(Language.mapManage.economyUnavailable);
                    }
                    if (balance < quoted.amount()) {
                        platform.error(player, Language.mapManage.insufficientFunds, quoted.amount(), artwork.id());
                        return null;
                    }
                }
                return platform.item(player, artwork, thumbnail);
            });
            if (item == null) {
                return;
            }

            // From this durable phase onward, the delivery attempt owns the
            // receipt.
            receipt = receipts.update(receipt,
                    entry -> entry.delivery(PendingDeliveryStore.Delivery.DELIVERING));
            // CHARGING is persisted before the withdrawal and PAID after it, so a withdrawal that
            // fails in any way other than a rejection leaves CHARGING, which no automatic path
            // retries and only resolve settles.
            if (receipt.amount() > 0 && receipt.payment() != PendingDeliveryStore.Payment.PAID) {
                receipt = receipts.update(receipt,
                        entry -> entry.payment(PendingDeliveryStore.Payment.CHARGING));
                double amount = receipt.amount();
                onPlayer(player, () -> {
                    platform.withdraw(player, amount);
                    return null;
                });
                receipt = receipts.update(receipt,
                        entry -> entry.payment(PendingDeliveryStore.Payment.PAID));
            }

            // The deletion check is repeated on the player's side right before handover.
            // itemMutationStarted is set only after it passes, so a deleted artwork still counts
            // as untouched and a paid charge can be refunded.
            onPlayer(player, () -> {
                if (storage.isDeleted(artwork.id())) {
                    throw new IOException(Language.imageMapItem.imageCorrupt);
                }
                itemMutationStarted.set(true);
                platform.deliver(player, item);
                return null;
            });
            // Written after handover; if this write fails, itemMutationStarted blocks both refund
            // and reset, and the receipt stays DELIVERING.
            receipts.update(receipt,
                    entry -> entry.delivery(PendingDeliveryStore.Delivery.DELIVERED));

            // The confirmation is optional; the empty retired callback simply drops it.
            platform.schedule(player, () -> platform.info(player, Language.toMapCommand.generatedMap,
                    artwork.columns(), artwork.rows()), () -> {
                        // The item is already safely in/near the player; no
                        // optional confirmation is owed to a retired holder.
                    });
        } catch (Exception failure) {
            // Re-read because the local copy may predate an update made before the failure; if no
            // receipt is found, the last known copy is used.
            PendingDeliveryStore.Entry latest = receipts.find(artwork.id()).orElse(receipt);
            if (!closed.get()
                    && failure instanceof TransactionRejectedException
                    && latest.payment() == PendingDeliveryStore.Payment.CHARGING) {
                // A rejected withdrawal charged nothing, so the receipt is
                // reopened. Other charge failures, and shutdown, keep the
                // recoverable CHARGING state for review.
                try {
                    latest = receipts.update(latest, entry ->
                            entry.payment(PendingDeliveryStore.Payment.UNPAID)
                                    .delivery(PendingDeliveryStore.Delivery.PENDING));
                } catch (IOException saveFailure) {
                    failure.addSuppressed(saveFailure);
                }
            }
            // A refund is attempted only for a PAID receipt whose item was never handed over, such
            // as a successful charge followed by a failed deletion check.
            if (!closed.get()
                    && latest.payment() == PendingDeliveryStore.Payment.PAID
                    && latest.delivery() != PendingDeliveryStore.Delivery.DELIVERED
                    && !itemMutationStarted.get()) {
                try {
                    // Enter a recoverable refund phase before the external
                    // deposit. If the deposit is rejected, restoring PAID
                    // makes the same receipt retryable.
                    latest = receipts.update(latest,
                            entry -> entry.payment(PendingDeliveryStore.Payment.REFUNDING));
                    double amount = latest.amount();
                    onPlayer(player, () -> {
                        platform.refund(player, amount);
                        return null;
                    });
                    latest = receipts.update(latest,
                            entry -> entry.payment(PendingDeliveryStore.Payment.REFUNDED));
                } catch (Exception refundFailure) {
                    if (refundFailure instanceof TransactionRejectedException) {
                        try {
                            PendingDeliveryStore.Entry rejectedRefund = receipts
                                    .find(artwork.id()).orElseThrow();
                            if (rejectedRefund.payment()
                                    == PendingDeliveryStore.Payment.REFUNDING) {
                                latest = receipts.update(rejectedRefund,
                                        entry -> entry.payment(
                                                PendingDeliveryStore.Payment.PAID));
                            }
                        } catch (Exception saveFailure) {
                            refundFailure.addSuppressed(saveFailure);
                        }
                    }
                    // Leave the receipt paid but recoverable. An unknown or
                    // missing bank response yields a review item, never an
                    // unsafe retry.
                    failure.addSuppressed(refundFailure);
                }
            }
            // With no money in flight and no handover begun, delivery returns to PENDING so a
            // later claim can retry. A REFUNDED receipt is charged again on that claim, since only
            // PAID skips charging.
            if (!closed.get()
                    && !itemMutationStarted.get()
                    && latest.payment() != PendingDeliveryStore.Payment.CHARGING
                    && latest.payment() != PendingDeliveryStore.Payment.REFUNDING
                    && latest.delivery() != PendingDeliveryStore.Delivery.DELIVERED) {
                try {
                    receipts.update(latest,
                            entry -> entry.delivery(PendingDeliveryStore.Delivery.PENDING));
                } catch (IOException saveFailure) {
                    failure.addSuppressed(saveFailure);
                }
            }
            // Logs the re-read state, so the line shows where the receipt was left, not where it
            // started.
            XLogger.warn("Delivery for artwork %s (owner %s) stopped with state %s/%s: %s",
                    artwork.id(), receipt.owner(), latest.delivery(), latest.payment(),
                    failure.toString());
            for (Throwable detail : failure.getSuppressed()) {
                XLogger.warn("Additional delivery error for artwork %s: %s",
                        artwork.id(), detail.toString());
            }
            if (!closed.get()) {
                report(player, failure);
            }
        } finally {
            // Runs for every exit inside the try, releasing the artwork for the next attempt.
            claims.remove(artwork.id());
        }
    }

    /**
     * Delivers an already stored artwork. Without a receipt, a zero-cost
     * receipt is created and the item is delivered through the receipt path.
     */
    public void recover(Player owner, UUID artworkId) {
        PendingDeliveryStore.Entry existing = receipts.find(artworkId).orElse(null);
        if (existing != null) {
            // An existing receipt goes through the normal claim path.
            claim(owner, artworkId);
            return;
        }
        // The reservation is released by deliver's finally, or by the task's catch when loading or
        // receipt creation fails.
        if (!claims.add(artworkId)) {
            platform.info(owner, Language.mapManage.claimInProgress);
            return;
        }
        UUID ownerId = owner.getUniqueId();
        try {
            executor.execute(() -> {
                try {
                    MapStorage.Artwork artwork = storage.artwork(artworkId);
                    BufferedImage thumbnail = storage.read(MapStorage.ImageReference.thumbnail(artworkId));
                    // deliver needs an existing receipt; with amount 0 every payment step in it is
                    // skipped.
                    receipts.create(artworkId, ownerId, 0.0D);
                    deliver(owner, artwork, thumbnail);
                } catch (Exception failure) {
                    claims.remove(artworkId);
                    report(owner, failure);
                }
            });
        } catch (RejectedExecutionException failure) {
            claims.remove(artworkId);
            platform.error(owner, Language.toMapCommand.serverBusy);
        }
    }

    /**
     * Operator resolution under the artwork's claim, so it never overlaps a delivery; a held claim
     * fails with claimInProgress. DELIVERED receipts cannot be changed. The pending choice resets
     * delivery only when no payment is in flight; paid settles CHARGING or REFUNDING; unpaid
     * settles only CHARGING; refunded settles only REFUNDING.
     */
    PendingDeliveryStore.Entry resolveNow(UUID artwork, String resolution)
            throws IOException {
        if (!claims.add(artwork)) {
            throw new IOException(Language.mapManage.claimInProgress);
        }
        try {
            PendingDeliveryStore.Entry receipt = receipts.find(artwork)
                    .orElseThrow(() -> new IOException(Language.mapManage.notFound));
            if (receipt.delivery() == PendingDeliveryStore.Delivery.DELIVERED) {
                throw new IOException(Language.mapManage.alreadyDelivered);
            }
            return receipts.update(receipt, entry -> switch (resolution) {
                case "pending" -> {
                    if (entry.payment() == PendingDeliveryStore.Payment.CHARGING
                            || entry.payment() == PendingDeliveryStore.Payment.REFUNDING) {
                        throw new IllegalArgumentException(Language.mapManage.resolvePaymentFirst);
                    }
                    yield entry.delivery(PendingDeliveryStore.Delivery.PENDING);
                }
                // Accepted from any payment state.
                case "delivered" -> entry.delivery(PendingDeliveryStore.Delivery.DELIVERED);
                case "paid" -> {
                    if (entry.payment() != PendingDeliveryStore.Payment.CHARGING
                            && entry.payment() != PendingDeliveryStore.Payment.REFUNDING) {
                        throw new IllegalArgumentException(Language.mapManage.invalidResolution);
                    }
                    yield entry.payment(PendingDeliveryStore.Payment.PAID);
                }
                case "unpaid" -> {
                    // Unpaid is allowed only for an interrupted charge.
                    if (entry.payment() != PendingDeliveryStore.Payment.CHARGING) {
                        throw new IllegalArgumentException(Language.mapManage.invalidResolution);
                    }
                    yield entry.payment(PendingDeliveryStore.Payment.UNPAID);
                }
                case "refunded" -> {
                    // An interrupted refund may have deposited money. Allowing
                    // a paid receipt to be marked refunded without this phase
                    // would permanently under-refund the player.
                    if (entry.payment() != PendingDeliveryStore.Payment.REFUNDING) {
                        throw new IllegalArgumentException(Language.mapManage.invalidResolution);
                    }
                    yield entry.payment(PendingDeliveryStore.Payment.REFUNDED);
                }
                default -> throw new IllegalArgumentException(Language.mapManage.invalidResolution);
            });
        } finally {
            claims.remove(artwork);
        }
    }

    /**
     * Always calls completion once, with null on success or the failure otherwise. It runs on a
     * worker thread, or on the caller when the pool rejects the task.
     */
    public void resolve(UUID artwork, String resolution, Consumer<Exception> completion) {
        try {
            executor.execute(() -> {
                Exception problem = null;
                try {
                    resolveNow(artwork, resolution);
                } catch (Exception failure) {
                    problem = failure;
                }
                completion.accept(problem);
            });
        } catch (RejectedExecutionException failure) {
            completion.accept(new IOException(Language.toMapCommand.serverBusy));
        }
    }

    /**
     * Every failure is logged, but the player is messaged only while the service is open; the
     * empty retired callback drops the message for a player who has left.
     */
    private void report(Player player, Exception failure) {
        XLogger.warn("Map generation/delivery failed: %s", failure.toString());
        if (!closed.get()) {
            platform.schedule(player, () -> platform.error(player,
                    Language.toMapCommand.generateMapFailed, failure.getMessage()), () -> {});
        }
    }

    @Override
    public void close() {
        // Only the first call proceeds; setting closed first makes new submits, claims and
        // onPlayer steps fail fast.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Jobs already persisting are not interrupted; they finish their receipt write, then see
        // closed and stop.
        for (Job job : jobs.values()) {
            synchronized (job) {
                job.cancelled.set(true);
                if (job.future != null && !job.persisting) {
                    job.future.cancel(true);
                }
            }
        }
        executor.shutdown();
        // Clearing the queue keeps queued tasks from ever starting; their jobs entries and claims
        // are cleared below.
        executor.getQueue().clear();
        synchronized (ownerWaitLock) {
            // Failing waiting steps releases blocked workers into deliver's catch, where every
            // recovery step is skipped because closed is set, so CHARGING and REFUNDING receipts
            // stay for review.
            for (CompletableFuture<?> waiting : ownerWaits) {
                waiting.completeExceptionally(new IOException("The plugin is stopping; delivery was postponed"));
            }
        }
        jobs.clear();
        claims.clear();
    }

    @FunctionalInterface
    interface Generator {
        /**
         * Any exception is handled like other generation failures: logged and, unless cancelled or
         * closing, reported to the player.
         */
        MapStorage.Artwork generate(String url, float scale, Configuration.Snapshot settings) throws Exception;
    }

    interface Platform {
        /**
         * onPlayer waits until task or retired runs; if neither ever runs, the wait lasts until
         * close.
         */
        void schedule(Player player, Runnable task, Runnable retired);
        ItemStack item(Player player, MapStorage.Artwork artwork, BufferedImage thumbnail) throws Exception;
        void deliver(Player player, ItemStack item) throws Exception;
        double balance(Player player);
        /**
         * A TransactionRejectedException from withdraw or refund is taken as a definite no-op and
         * reopens or restores the receipt; any other exception leaves it for review.
         */
        void withdraw(Player player, double amount);
        /** Credits a previously withdrawn amount. */
        void refund(Player player, double amount);
        void info(Player player, String message, Object... arguments);
        void error(Player player, String message, Object... arguments);
    }

    private static final class Job {
        private final UUID owner;
        private final AtomicBoolean cancelled = new AtomicBoolean();
        /**
         * True until cancel or the worker's delivery step takes it; whichever flips it first
         * decides the job's fate.
         */
        private final AtomicBoolean acceptingCancellation = new AtomicBoolean(true);
        private volatile FutureTask<Void> future;
        private volatile boolean started;
        /**
         * Plain because every read and write happens under the job's monitor; future and started
         * are volatile for lock-free readers.
         */
        private boolean persisting;

        private Job(UUID owner) {
            this.owner = owner;
        }
    }

    static final class BukkitPlatform implements Platform {
        @Override
        public void schedule(Player player, Runnable task, Runnable retired) {
            Scheduler.runTask(player, task, retired);
        }

        @Override
        public ItemStack item(Player player, MapStorage.Artwork artwork, BufferedImage thumbnail) throws Exception {
            return new ImageMapItem(player.getWorld(), artwork, thumbnail);
        }

        @Override
        public void deliver(Player player, ItemStack item) throws Exception {
            // Stacks that do not fit the inventory are dropped at the player's location. A dropped
            // entity that is not valid makes the outcome unknown, so deliveryUncertain is thrown
            // after itemMutationStarted is set, and the receipt is neither refunded nor reset.
            for (ItemStack leftover : player.getInventory().addItem(item).values()) {
                if (!player.getWorld().dropItemNaturally(player.getLocation(), leftover).isValid()) {
                    throw new IOException(Language.mapManage.deliveryUncertain);
                }
            }
        }

        private VaultConnect vault() {
            // Looked up on each call, so economy availability is rechecked every time; a missing
            // economy throws IllegalStateException, which in balance stops delivery before any
            // charge.
            VaultConnect vault = VaultConnect.instance;
            if (vault == null || !vault.economyAvailable()) {
                throw new IllegalStateException(Language.mapManage.economyUnavailable);
            }
            return vault;
        }

        @Override
        public double balance(Player player) {
            return vault().getBalance(player);
        }

        @Override
        public void withdraw(Player player, double amount) {
            vault().withdrawPlayer(player, amount);
        }

        @Override
        public void refund(Player player, double amount) {
            vault().depositPlayer(player, amount);
        }

        @Override
        public void info(Player player, String message, Object... arguments) {
            Notification.info(player, message, arguments);
        }

        @Override
        public void error(Player player, String message, Object... arguments) {
            Notification.error(player, message, arguments);
        }
    }
}
