// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException() {}
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
