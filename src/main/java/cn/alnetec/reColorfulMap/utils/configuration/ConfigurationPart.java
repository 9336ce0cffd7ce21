package cn.alnetec.reColorfulMap.utils.configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.bukkit.configuration.ConfigurationSection;

/** A section of texts: its public String fields hold the defaults and are filled from YAML. */
public abstract class ConfigurationPart {
    /**
     * Reads each public String field from {@code path.field}; a key the file lacks keeps its default and is
     * written back into the configuration. Returns whether any key was added.
     */
    public boolean load(ConfigurationSection config, String path) {
        boolean added = false;
        for (Field field : getClass().getFields()) {
            if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())) continue;
            String key = path + "." + field.getName();
            try {
                if (config.isString(key)) {
                    field.set(this, config.getString(key));
                } else {
                    config.set(key, field.get(this));
                    added = true;
                }
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException("Cannot load text " + key, failure);
            }
        }
        return added;
    }
}
