// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Plug-in loading, event dispatch, commands and permissions. */
final class Plugins implements PluginManager {
    private record Handler(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener,
                           EventExecutor executor, Plugin plugin) {}

    private final StandinServer server;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Plugins(StandinServer server) { this.server = server; }

    synchronized void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    /** Creates the plug-in's main class in a new loader and calls onLoad; null (logged) when that fails. */
    JavaPlugin load(Path source, File dataFolder, List<PluginLoader> loaders) {
        try {
            PluginLoader loader = new PluginLoader(source, dataFolder, StandinServer.class.getClassLoader());
            loaders.add(loader);
            JavaPlugin plugin = Class.forName(loader.main, true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            add(plugin);
            plugin.getLogger().info("Loading " + plugin.getName());
            plugin.onLoad();
            return plugin;
        } catch (Throwable failure) {
            server.logger.log(Level.SEVERE, "Could not load plugin from " + source, failure);
            return null;
        }
    }

    void enable(JavaPlugin plugin) {
        PluginLoader loader = (PluginLoader) plugin.getClass().getClassLoader();
        if (loader.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName());
        // No PluginEnableEvent is called here, unlike Bukkit, which calls one after onEnable
        // returns.
        loader.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable failure) {
            server.logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    @Override public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    /** onDisable, then the plug-in's listeners and services go; its commands stop answering and queued tasks are dropped. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin.getClass().getClassLoader() instanceof PluginLoader loader) || !loader.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName());
        loader.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        // No PluginDisableEvent is called here, unlike Bukkit, which also calls one when disabling
        // a plug-in.
        handlers.removeIf(h -> h.plugin() == plugin);
        server.services.unregisterAll(plugin);
    }

    @Override
    public void callEvent(Event event) {
        if (!event.isAsynchronous() && !server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        if (event.isAsynchronous() && server.isPrimaryThread())
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        List<Handler> order = new ArrayList<>(handlers);
        order.sort(Comparator.comparing(Handler::priority));
        for (Handler h : order) {
            // A handler gets every event that is an instance of its parameter type, including
            // subclasses with their own handler list and abstract types; Bukkit registers each
            // handler with one event class's HandlerList and refuses types that have none.
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.executor().execute(h.listener(), event);
            } catch (Throwable failure) {
                Throwable cause = failure instanceof EventException && failure.getCause() != null ? failure.getCause() : failure;
                server.logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        requireEnabled(plugin, listener);
        // Only public methods, inherited ones included, are scanned; Bukkit also takes the
        // listener class's own non-public @EventHandler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                server.logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\"");
                continue;
            }
            method.setAccessible(true);
            Class<?> type = parameters[0];
            handlers.add(new Handler(type, annotation.priority(), annotation.ignoreCancelled(), listener, (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException failure) {
                    throw new EventException(failure.getCause());
                } catch (Throwable failure) {
                    throw new EventException(failure);
                }
            }, plugin));
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor,
                              Plugin plugin, boolean ignoreCancelled) {
        requireEnabled(plugin, listener);
        handlers.add(new Handler(event, priority, ignoreCancelled, listener, executor, plugin));
    }

    private static void requireEnabled(Plugin plugin, Listener listener) {
        if (!plugin.isEnabled())
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
    }

    private PluginCommand find(String label) {
        int colon = label.indexOf(':');
        // Any prefix before the colon is dropped unchecked, so "other:name" finds name in
        // whichever enabled plug-in has it; a server only matches the prefix under which the
        // command was registered.
        if (colon >= 0) label = label.substring(colon + 1);
        for (Plugin plugin : getPlugins())
            if (plugin.isEnabled() && plugin.getClass().getClassLoader() instanceof PluginLoader loader) {
                PluginCommand command = loader.command(label);
                if (command != null) return command;
            }
        return null;
    }

    /** Runs "/label args" (slash optional) for the sender, on the calling (server) thread. */
    void dispatch(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        PluginCommand command = find(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("You do not have permission to use this command.");
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException failure) {
            server.logger.log(Level.SEVERE, failure.getMessage(), failure.getCause());
            sender.sendMessage("An internal error occurred while attempting to perform this command.");
        }
    }

    /** Completions for the last word of the line. */
    List<String> tab(CommandSender sender, String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        int space = text.indexOf(' ');
        List<String> result = new ArrayList<>();
        if (space < 0) {
            for (Plugin plugin : getPlugins())
                if (plugin.isEnabled() && plugin.getClass().getClassLoader() instanceof PluginLoader loader)
                    for (PluginCommand c : loader.commands.values())
                        if (c.getName().startsWith(text.toLowerCase(Locale.ROOT)) && c.testPermissionSilent(sender)) result.add(c.getName());
            return result;
        }
        String label = text.substring(0, space);
        PluginCommand command = find(label);
        if (command == null || !command.testPermissionSilent(sender)) return result;
        try {
            List<String> completions = command.tabComplete(sender, label, text.substring(space + 1).split(" ", -1));
            if (completions != null) result.addAll(completions);
        } catch (CommandException failure) {
            server.logger.log(Level.SEVERE, failure.getMessage(), failure.getCause());
        }
        return result;
    }

    /** Operators hold every permission; others those declared "default: true" or "not op" by an enabled plug-in. */
    boolean hasPermission(boolean op, String node) {
        // Operators pass every check, even for nodes declared "default: false"; in Bukkit an
        // operator lacks a permission whose default is false.
        if (op) return true;
        for (Plugin plugin : getPlugins())
            if (plugin.isEnabled() && plugin.getClass().getClassLoader() instanceof PluginLoader loader
                    && loader.permissionDefaults.containsKey(node)) {
                String value = String.valueOf(loader.permissionDefaults.get(node)).toLowerCase(Locale.ROOT).replaceAll("[ _-]", "");
                return value.equals("true") || value.equals("notop") || value.equals("!op") || value.equals("nonop");
            }
        return false;
    }
}
