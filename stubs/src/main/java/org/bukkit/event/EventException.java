// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event;

public class EventException extends Exception {
    public EventException(Throwable cause) { super(cause); }
    public EventException(Throwable cause, String message) { super(message, cause); }
    public EventException(String message) { super(message); }
}
