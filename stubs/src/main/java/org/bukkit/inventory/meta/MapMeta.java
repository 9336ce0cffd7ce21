// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();
    MapView getMapView();
    void setMapView(MapView map);
    @Override
    MapMeta clone();
}
