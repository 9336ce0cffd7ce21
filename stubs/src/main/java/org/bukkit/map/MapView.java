// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.map;

import java.util.List;
import org.bukkit.World;

public interface MapView {
    int getId();
    World getWorld();
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
}
