// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
}
