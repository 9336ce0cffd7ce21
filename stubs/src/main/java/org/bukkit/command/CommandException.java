// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String message) { super(message); }
    public CommandException(String message, Throwable cause) { super(message, cause); }
}
