// Stand-in of Paper 1.21's API, written for this project (not Paper's source).
package org.bukkit.map;

import java.awt.Color;
import java.awt.Image;

public interface MapCanvas {
    MapView getMapView();
    void setPixelColor(int x, int y, Color color);
    Color getPixelColor(int x, int y);
    void drawImage(int x, int y, Image image);
}
