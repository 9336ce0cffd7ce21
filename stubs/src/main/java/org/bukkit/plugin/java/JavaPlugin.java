// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.plugin.java;

import cn.alnetec.standin.PluginLoader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Stand-in: like a server, it takes its name, data folder and logger from the plug-in class loader that created it. */
public abstract class JavaPlugin implements Plugin {
    private final PluginLoader loader;
    private final File configFile;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginLoader pluginLoader))
            throw new IllegalStateException("JavaPlugin requires " + PluginLoader.class.getName());
        loader = pluginLoader;
        loader.attach(this);
        configFile = new File(loader.dataFolder(), "config.yml");
    }

    @Override public final String getName() { return loader.name(); }
    @Override public final File getDataFolder() { return loader.dataFolder(); }
    @Override public Logger getLogger() { return loader.logger(); }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public final boolean isEnabled() { return loader.isEnabled(); }

    /**
     * Bukkit looks the command up on the server and returns null when the command belongs to
     * another plug-in, whereas this stub passes the lookup to the loader.
     */
    public PluginCommand getCommand(String name) { return loader.command(name); }

    @Override
    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    @Override
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null)
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        newConfig = config;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, failure);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        File out = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            if (out.exists() && !replace) {
                getLogger().warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            getLogger().log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, failure);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        if (filename == null) throw new IllegalArgumentException("Filename cannot be null");
        try {
            URL url = loader.findResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException failure) {
            return null;
        }
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) { return null; }
    @Override public String toString() { return getName(); }
}
