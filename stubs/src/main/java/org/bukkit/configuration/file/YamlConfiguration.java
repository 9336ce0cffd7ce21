// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        // Default LoaderOptions keep SnakeYAML's alias and size limits, which Bukkit raises to
        // Integer.MAX_VALUE.
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toPlainMap();
        return values.isEmpty() ? "" : yaml().dump(values);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException failure) {
            throw new InvalidConfigurationException(failure.getMessage(), failure);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.");
        for (Map.Entry<?, ?> e : values.entrySet()) set(String.valueOf(e.getKey()), e.getValue());
    }

    /** A missing file gives an empty configuration; an unreadable one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException failure) {
            log("Cannot load " + file, failure);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (BufferedReader in = new BufferedReader(reader)) {
            config.loadFromString(in.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException | RuntimeException failure) {
            // Also swallows and logs any RuntimeException, which Bukkit's version lets propagate.
            log("Cannot load configuration from stream", failure);
        }
        return config;
    }

    private static void log(String message, Throwable failure) {
        // With no server set, the stack trace goes to standard error; Bukkit's version calls the
        // server's logger regardless.
        if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, message, failure);
        else failure.printStackTrace();
    }
}
