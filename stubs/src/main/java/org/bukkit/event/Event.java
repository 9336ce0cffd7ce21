// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event;

public abstract class Event {
    private final boolean async;
    private String name;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public final boolean isAsynchronous() { return async; }
}
