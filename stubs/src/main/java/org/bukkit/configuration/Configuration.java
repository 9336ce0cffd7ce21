// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
