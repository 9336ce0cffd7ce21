// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
    /**
     * Bukkit's setServer throws once a server is already set, but here setServer overwrites this
     * field whenever it is called.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** The stand-in host may replace the server between runs. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static ServicesManager getServicesManager() { return server.getServicesManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static MapView createMap(World world) { return server.createMap(world); }
    public static boolean isOwnedByCurrentRegion(Location location) { return server.isOwnedByCurrentRegion(location); }
    public static boolean isOwnedByCurrentRegion(Entity entity) { return server.isOwnedByCurrentRegion(entity); }
    public static RegionScheduler getRegionScheduler() { return server.getRegionScheduler(); }
    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.getGlobalRegionScheduler(); }
    public static AsyncScheduler getAsyncScheduler() { return server.getAsyncScheduler(); }
}
