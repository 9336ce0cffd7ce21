// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested values; dotted paths walk into child sections. Values missing here come from the root's defaults. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String fullPath;

    /**
     * Bukkit throws IllegalStateException when a class that is not a Configuration uses this root
     * constructor; this stub allows it, and get then finds no defaults.
     */
    protected MemorySection() {
        this.root = this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public String getCurrentPath() { return fullPath; }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection s)
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
        }
        return keys;
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) values.put(key, get(key));
        return values;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        Object own = get(path, null);
        if (own != null) return own;
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        if (defaults == null || defaults == root) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Always splits on '.', where Bukkit uses the root's configurable path separator, which
        // defaults to '.'.
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof MemorySection next)) return def;
            section = next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof MemorySection)) {
                if (value == null) return;
                next = new MemorySection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (MemorySection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> values) {
            // Bukkit's set stores a Map value as it is; this stub turns it into a child section,
            // which Bukkit does only when loading or in createSection.
            MemorySection child = new MemorySection(section, key);
            for (Map.Entry<?, ?> e : values.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(key, child);
        } else section.map.put(key, value);
    }

    @Override public String getString(String path) { Object v = get(path); return v == null ? null : v.toString(); }
    @Override public String getString(String path, String def) { Object v = get(path, def); return v == null ? def : v.toString(); }
    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    @Override public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    @Override public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    @Override public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object o : list)
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character)
                    result.add(String.valueOf(o));
        return result;
    }

    /** Plain nested maps of this section's own values, for saving. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> plain = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet())
            plain.put(e.getKey(), e.getValue() instanceof MemorySection s ? s.toPlainMap() : e.getValue());
        return plain;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[path='" + fullPath + "']"; }
}
