// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Event;

public abstract class HangingEvent extends Event {
    protected Hanging hanging;

    protected HangingEvent(Hanging painting) { this.hanging = painting; }

    public Hanging getEntity() { return hanging; }
}
