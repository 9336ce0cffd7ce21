// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

/** Paper's schedulers: global, region and entity tasks run on the server thread in submission order, async ones on a pool. */
final class Tasks implements GlobalRegionScheduler, RegionScheduler, AsyncScheduler {
    private final StandinServer server;
    private final ExecutorService async = Executors.newCachedThreadPool(daemon("Paper Async Scheduler Thread #"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("Scheduler timer #"));

    Tasks(StandinServer server) { this.server = server; }

    private static ThreadFactory daemon(String name) {
        AtomicInteger count = new AtomicInteger();
        return run -> {
            Thread thread = new Thread(run, name + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    void shutdown() {
        async.shutdownNow();
        timer.shutdownNow();
    }

    /** Queues a task; delayTicks below 1 means the next tick; entity tasks retire when their entity is removed first. */
    Task schedule(Plugin plugin, Consumer<ScheduledTask> body, Entities.Base entity, Runnable retired, long delayTicks, boolean isAsync) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, entity, retired);
        // A delay becomes wall-clock time at 50 ms per tick on the timer thread, so 20 ticks is
        // always one second, where Paper counts real server ticks.
        Runnable submit = isAsync ? () -> async.execute(task::run) : () -> server.post(task::run);
        if (delayTicks <= 0) submit.run();
        else timer.schedule(submit, delayTicks * 50, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override public void execute(Plugin plugin, Runnable run) { schedule(plugin, t -> run.run(), null, null, 0, false); }
    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, null, null, 0, false); }

    /**
     * World and chunk are ignored; region tasks join the same server-thread queue as global ones.
     */
    @Override
    public void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable run) {
        schedule(plugin, t -> run.run(), null, null, 0, false);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, null, null, 0, false);
    }

    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, null, null, 0, true); }

    EntityScheduler forEntity(Entities.Base entity) {
        return new EntityScheduler() {
            @Override
            public boolean execute(Plugin plugin, Runnable run, Runnable retired, long delay) {
                if (entity.removed) return false;
                schedule(plugin, t -> run.run(), entity, retired, Math.max(1, delay) - 1, false);
                return true;
            }

            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return entity.removed ? null : schedule(plugin, task, entity, retired, 0, false);
            }
        };
    }

    final class Task implements ScheduledTask {
        private final Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final Entities.Base entity;
        private final Runnable retired;
        private final AtomicReference<ExecutionState> state = new AtomicReference<>(ExecutionState.IDLE);

        Task(Plugin plugin, Consumer<ScheduledTask> body, Entities.Base entity, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.entity = entity;
            this.retired = retired;
        }

        void run() {
            if (!plugin.isEnabled()) {
                state.compareAndSet(ExecutionState.IDLE, ExecutionState.CANCELLED);
                return;
            }
            // Removal is noticed only when the task comes up to run, so retired fires then;
            // Paper's entity scheduler calls retired callbacks when the entity is removed.
            if (entity != null && entity.removed) {
                if (state.compareAndSet(ExecutionState.IDLE, ExecutionState.CANCELLED) && retired != null) guard(retired);
                return;
            }
            if (!state.compareAndSet(ExecutionState.IDLE, ExecutionState.RUNNING)) return;
            try {
                guard(() -> body.accept(this));
            } finally {
                if (!state.compareAndSet(ExecutionState.RUNNING, ExecutionState.FINISHED))
                    state.set(ExecutionState.CANCELLED);
            }
        }

        private void guard(Runnable action) {
            try {
                action.run();
            } catch (Throwable failure) {
                server.logger.log(Level.WARNING, "Task of " + plugin.getName() + " generated an exception", failure);
            }
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public ExecutionState getExecutionState() { return state.get(); }

        @Override
        public CancelledState cancel() {
            if (state.compareAndSet(ExecutionState.IDLE, ExecutionState.CANCELLED)) return CancelledState.CANCELLED_BY_CALLER;
            return switch (state.get()) {
                case RUNNING -> CancelledState.RUNNING;
                case FINISHED -> CancelledState.ALREADY_EXECUTED;
                default -> CancelledState.CANCELLED_ALREADY;
            };
        }
    }
}
