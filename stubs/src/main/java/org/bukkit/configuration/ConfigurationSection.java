// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    Object get(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path);
    int getInt(String path, int def);
    long getLong(String path);
    double getDouble(String path);
    boolean getBoolean(String path);
    List<String> getStringList(String path);
}
