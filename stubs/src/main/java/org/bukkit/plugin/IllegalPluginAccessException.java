// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException() {}
    public IllegalPluginAccessException(String msg) { super(msg); }
}
