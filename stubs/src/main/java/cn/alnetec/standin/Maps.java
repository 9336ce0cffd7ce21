// Stand-in of the Paper server, written for this project (not Paper's source).
package cn.alnetec.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** Map views with their renderers; a render draws every renderer onto a fresh 128x128 ARGB canvas. */
final class Maps {
    private Maps() {}

    static final class View implements MapView {
        private final int id;
        private final World world;
        private final CopyOnWriteArrayList<MapRenderer> renderers = new CopyOnWriteArrayList<>();

        View(int id, World world) {
            this.id = id;
            this.world = world;
        }

        @Override public int getId() { return id; }
        @Override public World getWorld() { return world; }
        @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

        @Override
        public void addRenderer(MapRenderer renderer) {
            if (renderers.addIfAbsent(renderer)) renderer.initialize(this);
        }

        @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

        BufferedImage render(StandinServer server, Player viewer) {
            Canvas canvas = new Canvas(this);
            for (MapRenderer renderer : renderers) {
                try {
                    renderer.render(this, canvas, viewer);
                } catch (Throwable failure) {
                    server.logger.log(Level.SEVERE, "Map renderer " + renderer + " failed", failure);
                }
            }
            return canvas.image;
        }
    }

    static final class Canvas implements MapCanvas {
        private final View view;
        /**
         * Pixels are kept as exact ARGB values, so getPixelColor gives back the colour that was
         * set; Paper's canvas stores map-palette colours, so a colour set there reads back as its
         * nearest palette entry.
         */
        final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);

        Canvas(View view) { this.view = view; }

        private static boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < 128 && y < 128; }

        @Override public MapView getMapView() { return view; }

        @Override
        public void setPixelColor(int x, int y, Color color) {
            if (inside(x, y)) image.setRGB(x, y, color == null ? 0 : color.getRGB());
        }

        @Override
        public Color getPixelColor(int x, int y) {
            if (!inside(x, y)) return null;
            int argb = image.getRGB(x, y);
            return (argb >>> 24) == 0 ? null : new Color(argb, true);
        }

        /** Copies the image's ARGB pixels; fully transparent ones leave the canvas as it was. */
        @Override
        public void drawImage(int x, int y, Image source) {
            BufferedImage pixels;
            if (source instanceof BufferedImage b) pixels = b;
            else {
                pixels = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = pixels.createGraphics();
                g.drawImage(source, 0, 0, null);
                g.dispose();
            }
            for (int i = 0; i < pixels.getWidth(); i++)
                for (int j = 0; j < pixels.getHeight(); j++) {
                    int argb = pixels.getRGB(i, j);
                    if ((argb >>> 24) != 0 && inside(x + i, y + j)) image.setRGB(x + i, y + j, argb);
                }
        }
    }
}
