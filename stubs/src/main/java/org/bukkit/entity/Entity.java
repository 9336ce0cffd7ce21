// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean isValid();
    void remove();
    EntityScheduler getScheduler();
}
