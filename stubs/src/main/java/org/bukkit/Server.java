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

public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    Player getPlayerExact(String name);
    MapView createMap(World world);
    boolean isOwnedByCurrentRegion(Location location);
    boolean isOwnedByCurrentRegion(Entity entity);
    RegionScheduler getRegionScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    AsyncScheduler getAsyncScheduler();
}
