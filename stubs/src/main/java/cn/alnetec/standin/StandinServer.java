// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.map.MapView;

/** The in-memory server: one world, one "Server thread" running a task queue, plug-in manager, services, schedulers. */
public final class StandinServer implements Server {
    final Logger logger = logger("Server");
    final Plugins plugins = new Plugins(this);
    final Services services = new Services();
    final Tasks tasks = new Tasks(this);
    final StandinWorld world = new StandinWorld(this);
    final List<StandinPlayer> players = new CopyOnWriteArrayList<>();
    final List<Maps.View> maps = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread thread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;

    StandinServer() {
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Unlike Paper's server, which advances in ticks twenty times a second, this thread runs each
     * queued task as soon as it takes it, with no tick loop.
     */
    private void loop() {
        while (running) {
            try {
                queue.take().run();
            } catch (InterruptedException stop) {
                return;
            } catch (Throwable failure) {
                logger.log(Level.SEVERE, "Exception on the server thread", failure);
            }
        }
    }

    void post(Runnable task) {
        if (running) queue.add(task);
    }

    void stop() {
        running = false;
        queue.add(() -> {});
        tasks.shutdown();
    }

    boolean isPrimaryThread() { return Thread.currentThread() == thread; }

    void mainOnly(String operation) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous " + operation + "!");
    }

    void callEvent(Event event) { plugins.callEvent(event); }

    /** Runs on the server thread and waits; failures are rethrown unchecked. */
    <T> T onMain(Callable<T> action) {
        try {
            if (isPrimaryThread()) return action.call();
            if (!running) throw new IllegalStateException("The server has stopped");
            FutureTask<T> task = new FutureTask<>(action);
            post(task);
            return task.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error e) throw e;
            throw new IllegalStateException(cause);
        } catch (RuntimeException failure) {
            throw failure;
        } catch (TimeoutException failure) {
            throw new IllegalStateException("The server thread did not answer within 60 s", failure);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** A logger printing "[name] message" to standard error. */
    static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        synchronized (Logger.class) {
            for (Handler h : logger.getHandlers()) if (h instanceof Printer) return logger;
            logger.setUseParentHandlers(false);
            logger.addHandler(new Printer(name));
        }
        return logger;
    }

    private static final class Printer extends Handler {
        private final String prefix;
        private final SimpleFormatter formatter = new SimpleFormatter();

        Printer(String name) { prefix = "[" + name + "] "; }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) return;
            String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
            synchronized (System.err) {
                System.err.println(prefix + level + formatter.formatMessage(record));
                if (record.getThrown() != null) record.getThrown().printStackTrace(System.err);
            }
        }

        @Override public void flush() { System.err.flush(); }
        @Override public void close() {}
    }

    @Override public Logger getLogger() { return logger; }
    @Override public Plugins getPluginManager() { return plugins; }
    @Override public Services getServicesManager() { return services; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }
    /**
     * Only the one world; a Paper server normally also lists its other loaded worlds, such as the
     * nether and the end.
     */
    @Override public List<World> getWorlds() { return List.of(world); }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public synchronized MapView createMap(World world) {
        Maps.View view = new Maps.View(maps.size(), world);
        maps.add(view);
        return view;
    }

    @Override public boolean isOwnedByCurrentRegion(Location location) { return isPrimaryThread(); }
    @Override public boolean isOwnedByCurrentRegion(Entity entity) { return isPrimaryThread(); }
    @Override public RegionScheduler getRegionScheduler() { return tasks; }
    @Override public GlobalRegionScheduler getGlobalRegionScheduler() { return tasks; }
    @Override public AsyncScheduler getAsyncScheduler() { return tasks; }
}
