// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A child-first class loader for one plug-in jar or classes directory, holding what its plugin.yml declares. */
public final class PluginLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    final String name;
    final String main;
    final Map<String, Object> permissionDefaults = new LinkedHashMap<>();
    final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Object> commandSpecs;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;
    private volatile JavaPlugin plugin;

    PluginLoader(Path source, File dataFolder, ClassLoader parent) throws IOException {
        super(new URL[]{source.toUri().toURL()}, parent);
        URL yml = findResource("plugin.yml");
        if (yml == null) throw new IOException("No plugin.yml in " + source);
        Map<String, Object> description;
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            description = map(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
        }
        name = String.valueOf(description.get("name"));
        main = String.valueOf(description.get("main"));
        if (!name.matches("[A-Za-z0-9 _.-]+") || description.get("main") == null)
            throw new IOException("plugin.yml needs a valid name and main");
        commandSpecs = map(description.get("commands"));
        // Only each permission's default is kept; children and descriptions in plugin.yml are not
        // read, whereas Bukkit also grants a permission's children to whoever holds it.
        map(description.get("permissions")).forEach((node, spec) -> permissionDefaults.put(node, map(spec).get("default")));
        this.dataFolder = dataFolder;
        this.logger = StandinServer.logger(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(className)) {
            Class<?> type = findLoadedClass(className);
            if (type == null && !className.startsWith("java.")) {
                try {
                    type = findClass(className);
                } catch (ClassNotFoundException notHere) {
                    // from the server instead
                }
            }
            if (type == null) type = getParent().loadClass(className);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override
    public URL getResource(String resource) {
        URL url = findResource(resource);
        // Resources missing from the plug-in fall back to the server's loader; Bukkit's plug-in
        // class loader answers getResource from the plug-in's own jar alone.
        return url != null ? url : getParent().getResource(resource);
    }

    /** Called by JavaPlugin's constructor; creates the plugin.yml commands for the new instance. */
    public void attach(JavaPlugin instance) {
        if (plugin != null) throw new IllegalStateException("Plugin already initialized: " + name);
        plugin = instance;
        try {
            Constructor<PluginCommand> create = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            create.setAccessible(true);
            for (Map.Entry<String, Object> e : commandSpecs.entrySet()) {
                Map<String, Object> spec = map(e.getValue());
                PluginCommand command = create.newInstance(e.getKey(), instance);
                // Only usage, permission and aliases are taken from the spec; Bukkit also applies
                // description and permission-message.
                if (spec.get("usage") != null) command.setUsage(String.valueOf(spec.get("usage")));
                if (spec.get("permission") != null) command.setPermission(String.valueOf(spec.get("permission")));
                List<String> aliases = new ArrayList<>();
                Object alias = spec.get("aliases");
                if (alias instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a)));
                else if (alias != null) aliases.add(String.valueOf(alias));
                command.setAliases(aliases);
                commands.put(e.getKey().toLowerCase(Locale.ROOT), command);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /** The command by name or alias. */
    public PluginCommand command(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(key);
        if (command != null) return command;
        for (PluginCommand c : commands.values())
            for (String alias : c.getAliases()) if (alias.equalsIgnoreCase(key)) return c;
        return null;
    }

    public String name() { return name; }
    public File dataFolder() { return dataFolder; }
    public Logger logger() { return logger; }
    public boolean isEnabled() { return enabled; }
    JavaPlugin plugin() { return plugin; }
    void setEnabled(boolean enabled) { this.enabled = enabled; }
}
