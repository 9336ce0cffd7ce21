/*
 * Copies the image behind a map item `count` times on a worker thread, then schedules a task for
 * the player that builds the map items and passes them to the caller's `commit`. The worker waits
 * up to 30 seconds for that task's answer. `pending` allows only one copy per player at a time.
 * `ownerCalls` holds each call that is waiting on the scheduler so `close` can cancel it. Each
 * `OwnerCall` is claimed once, either by the scheduled task or by a cancel, and that decides
 * whether the new image files are deleted or kept.
 */
package cn.alnetec.reColorfulMap.services;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.MapItemData;
import cn.alnetec.reColorfulMap.ReColorfulMap;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.Notification;
import cn.alnetec.reColorfulMap.utils.Scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;

/**
 * Bounds copying to two workers and prepares image files before the player inventory is touched.
 */
public final class ArtworkCopyService implements AutoCloseable {

    /**
     * Connects the service to the server: running an action for a player, building a map item for
     * a stored image, and showing an error; the package-private constructor accepts any
     * implementation.
     */
    interface Platform {
        void schedule(Player player, Runnable action, Runnable retired);

        ItemStack item(Player player, ItemStack source, MapStorage.ImageReference reference) throws Exception;

        void error(Player player, String message);
    }

    /**
     * Only one transition out of WAITING can succeed: the scheduled task moves it to COMMITTING
     * and then DONE, or a cancel moves it to CANCELLED.
     */
    private enum State {WAITING, COMMITTING, DONE, CANCELLED}

    private final MapStorage storage;
    private final Executor executor;
    /**
     * Non-null only when this service built the pool itself, so `close` shuts down only a pool it
     * owns.
     */
    private final ThreadPoolExecutor ownedExecutor;
    private final Platform platform;
    private final Logger logger;

    /**
     * Players with a copy in flight; a second request for the same player is refused until
     * `prepare` removes the entry in its `finally`.
     */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();
    /**
     * Calls waiting on the scheduler, kept so `close` can cancel every one of them.
     */
    private final Set<OwnerCall> ownerCalls = ConcurrentHashMap.newKeySet();

    /**
     * Volatile so worker and scheduler threads notice a close without extra locking.
     */
    private volatile boolean closed;

    public ArtworkCopyService(ReColorfulMap plugin) {
        // Two fixed daemon workers share a 32-slot queue with `AbortPolicy`, so at most 34
        // requests are held at once (2 running, 32 queued); a 35th is rejected and `copy` returns
        // false.
        this(plugin.getMapStorage(), new ThreadPoolExecutor(
                        2, 2, 30, TimeUnit.SECONDS,
                        new ArrayBlockingQueue<>(32),
                        action -> {
                            Thread thread = new Thread(action, "ReColorfulMap-copy");
                            thread.setDaemon(true);
                            return thread;
                        },
                        new ThreadPoolExecutor.AbortPolicy()),
                new Platform() {
                    @Override
                    public void schedule(Player player, Runnable action, Runnable retired) {
                        Scheduler.runTask(player, action, retired);
                    }

                    @Override
                    public ItemStack item(Player player, ItemStack source, MapStorage.ImageReference reference) {
                        ItemStack result = source.clone();
                        result.setAmount(1);
                        MapMeta meta = (MapMeta) result.getItemMeta();
                        MapItemData.setReference(meta, reference);
                        meta.setMapView(plugin.getMapViewRegistry().getOrCreate(player.getWorld(), reference, null));
                        result.setItemMeta(meta);
                        return result;
                    }

                    @Override
                    public void error(Player player, String message) {
                        Notification.error(player, message);
                    }
                },
                plugin.getLogger(),
                true);
        // Lets idle core threads exit after the 30-second keep-alive, so an idle pool keeps no
        // threads.
        ownedExecutor.allowCoreThreadTimeOut(true);
    }

    ArtworkCopyService(MapStorage storage, Executor executor, Platform platform, Logger logger) {
        this(storage, executor, platform, logger, false);
    }

    private ArtworkCopyService(MapStorage storage, Executor executor, Platform platform, Logger logger, boolean own) {
        this.storage = storage;
        this.executor = executor;
        this.platform = platform;
        this.logger = logger;
        this.ownedExecutor = own ? (ThreadPoolExecutor) executor : null;
    }

    public boolean copy(Player player, ItemStack source, int count,
                        Function<List<ItemStack>, Boolean> commit) {
        // The readiness check in this overload always passes.
        return copy(player, source, count, () -> true, commit);
    }

    /**
     * Returns true once the work is queued, not when copies are delivered; false means nothing
     * started: no map reference, service closed, a copy already pending for this player, or
     * executor rejection.
     */
    public boolean copy(Player player, ItemStack source, int count, BooleanSupplier ready,
                        Function<List<ItemStack>, Boolean> commit) {
        if (count < 1 || count > 64) {
            throw new IllegalArgumentException("Copy count must be between 1 and 64");
        }
        MapStorage.ImageReference reference = MapItemData.reference(source).orElse(null);
        UUID owner = player.getUniqueId();
        if (reference == null || closed) {
            return false;
        }
        // The clone is what the worker uses, so later changes to the caller's stack do not reach
        // the built items.
        ItemStack snapshot = source.clone();
        // `add` returns false when the player is already present, which refuses concurrent copies
        // for one player.
        if (!pending.add(owner)) {
            return false;
        }
        try {
            executor.execute(() -> prepare(player, owner, snapshot, reference, count, ready, commit));
            return true;
        } catch (RuntimeException failure) {
            pending.remove(owner);
            if (failure instanceof RejectedExecutionException) {
                return false;
            }
            throw failure;
        }
    }

    private void prepare(Player player, UUID owner, ItemStack source, MapStorage.ImageReference reference,
                         int count, BooleanSupplier ready, Function<List<ItemStack>, Boolean> commit) {
        List<MapStorage.Artwork> copies = new ArrayList<>();
        // `safeToRemove` starts true so copies made before a failure are deleted;
        // `deliveryUncertain` picks the uncertain message over the failed one.
        boolean safeToRemove = true;
        boolean deliveryUncertain = false;
        try {
            for (int i = 0; i < count; i++) {
                // Returning here still runs the outer `finally`, which deletes the copies made so
                // far and frees the player's slot.
                if (closed) return;
                copies.add(storage.copyImage(reference));
            }
            // Registered before scheduling so `close` can cancel it even before the task runs.
            OwnerCall call = new OwnerCall();
            ownerCalls.add(call);
            try {
                // Covers a close that lands between the loop check and registration; the scheduled
                // task then finds the call CANCELLED and does nothing.
                if (closed) call.cancel();
                try {
                    // The third argument cancels the call, which completes the result with false
                    // if the task never claimed it; inside the task, the compare-and-set claims
                    // the call, and a call already cancelled by timeout or close is left alone
                    // without touching the inventory.
                    platform.schedule(player, () -> {
                        if (closed || !call.state.compareAndSet(State.WAITING, State.COMMITTING)) {
                            call.cancel();
                            return;
                        }
                        try {
                            // A false readiness check completes the result with false, so the
                            // worker deletes the copies.
                            if (!ready.getAsBoolean()) {
                                call.result.complete(false);
                                platform.error(player, Language.mapCopy.changed);
                                return;
                            }
                            List<ItemStack> items = new ArrayList<>();
                            for (MapStorage.Artwork copy : copies) {
                                // Each copy gets a reference of the same kind as the source: a
                                // thumbnail id, or tile 0,0 of the new artwork.
                                items.add(platform.item(player, source, reference.thumbnail()
                                        ? MapStorage.ImageReference.thumbnail(copy.id())
                                        : MapStorage.ImageReference.tile(copy.id(), 0, 0)));
                            }
                            // Set just before `commit` runs, so failure handling can tell whether
                            // the inventory may already have been changed.
                            call.callbackStarted = true;
                            // Both null and FALSE from `commit` count as not accepted; `commit`
                            // receives an immutable list.
                            call.result.complete(Boolean.TRUE.equals(commit.apply(List.copyOf(items))));
                        } catch (Exception failure) {
                            call.result.completeExceptionally(failure);
                        } finally {
                            // DONE is set even on failure, so a later `cancel` returns false and
                            // the worker knows the task ran.
                            call.state.set(State.DONE);
                        }
                    }, call::cancel);
                } catch (RuntimeException scheduling) {
                    // If scheduling throws after the commit already started, the items may have
                    // been delivered, so the files are kept and the uncertain message is used.
                    safeToRemove = !call.callbackStarted;
                    deliveryUncertain = call.callbackStarted;
                    throw scheduling;
                }
                // The three catch branches turn a timeout, a task failure or an interrupt into the
                // decision to delete or keep the files.
                try {
                    // Copies accepted by the commit now belong to the delivered items and are kept.
                    safeToRemove = !call.result.get(30, TimeUnit.SECONDS);
                } catch (TimeoutException waiting) {
                    // `cancel` succeeds only while the call is WAITING or already CANCELLED;
                    // otherwise the task has claimed it, its outcome is unknown, and the files
                    // stay.
                    if (call.cancel()) {
                        // A late schedule callback must see that its ownership has ended.
                    } else {
                        safeToRemove = false;
                        logger.warning("An artwork-copy inventory transaction is still running; its files were kept.");
                    }
                } catch (ExecutionException failure) {
                    // A task failure before the commit started delivered nothing, so the copies
                    // are deleted; after it started, they are kept.
                    safeToRemove = !call.callbackStarted;
                    deliveryUncertain = call.callbackStarted;
                    throw failure;
                } catch (InterruptedException interrupted) {
                    // Delete only if the cancel stopped the task; the interrupt flag is restored
                    // before rethrowing.
                    safeToRemove = call.cancel();
                    Thread.currentThread().interrupt();
                    throw interrupted;
                }
            } finally {
                // Always removed so `close` never touches a finished call.
                ownerCalls.remove(call);
            }
        } catch (Exception failure) {
            logger.log(Level.WARNING, "Cannot complete independent artwork copy; source files were kept", failure);
            // No message is sent after close; a failure to schedule the error is swallowed so the
            // cleanup in `finally` still runs.
            if (!closed) {
                String message = deliveryUncertain ? Language.mapCopy.uncertain : Language.mapCopy.failed;
                try {
                    platform.schedule(player, () -> platform.error(player, message), () -> {
                    });
                } catch (RuntimeException ignored) {
                }
            }
        } finally {
            // Deletion runs on the worker once the outcome is settled; each failed delete is
            // logged and the loop moves on to the next copy.
            if (safeToRemove) {
                for (MapStorage.Artwork copy : copies) {
                    try {
                        storage.deleteArtwork(copy.id());
                    } catch (Exception failure) {
                        logger.log(Level.WARNING, "Cannot remove an unpublished artwork copy", failure);
                    }
                }
            }
            // Released last, so a new copy for the same player cannot start before cleanup ends.
            pending.remove(owner);
        }
    }

    /**
     * Carries the handoff for one request between the worker thread and the scheduled task.
     */
    private static final class OwnerCall {
        private final AtomicReference<State> state = new AtomicReference<>(State.WAITING);
        private final CompletableFuture<Boolean> result = new CompletableFuture<>();
        private volatile boolean callbackStarted;

        /**
         * Returns true if this call cancelled it or it was already cancelled, and false once the
         * task has claimed it. Completing the result with false wakes the waiting worker at once.
         */
        boolean cancel() {
            if (state.compareAndSet(State.WAITING, State.CANCELLED)) {
                result.complete(false);
                return true;
            }
            return state.get() == State.CANCELLED;
        }
    }

    @Override
    public void close() {
        // The flag is set before cancelling, so tasks and workers that run later see the close.
        // `shutdown` still lets queued work run, but that work returns early because `closed` is
        // set.
        closed = true;
        ownerCalls.forEach(OwnerCall::cancel);
        if (ownedExecutor != null) ownedExecutor.shutdown();
    }
}
