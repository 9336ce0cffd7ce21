/*
 * Converts between an artwork's origin block and each tile's block on a vertical wall, and
 * collects the item frames at those blocks into a matrix indexed [column][row]. Only the four
 * horizontal facings are accepted. A lookup throws `UnavailableFrameAreaException` when the chunk
 * is not loaded or, on Folia, when the current region does not own the location. A missing frame
 * makes the matrix call throw with the grid size.
 */
package cn.alnetec.reColorfulMap.services;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.reColorfulMap.utils.SafeMessageFormat;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

public final class ArtworkWallGeometry {
    private ArtworkWallGeometry() {
    }

    /**
     * Worked out once when the class loads.
     */
    private static final boolean FOLIA = isFolia();

    /**
     * Row y counts down from the top, so with rows=3, y=0 is 2 blocks above the origin and y=2 is
     * level with it; facing NORTH (modX 0, modZ -1), column x lies x blocks toward negative X.
     */
    public static Location tileLocation(Location origin, BlockFace facing, int x, int y, int rows) {
        validateCoordinates(facing, x, y, rows);
        return origin.clone().add(facing.getModZ() * x, rows - 1 - y, -facing.getModX() * x);
    }

    /**
     * Inverse of `tileLocation`: given a tile's location with the same x, y and rows, it returns
     * the origin.
     */
    public static Location originLocation(Location tile, BlockFace facing, int x, int y, int rows) {
        validateCoordinates(facing, x, y, rows);
        return tile.clone().add(-facing.getModZ() * x, y - rows + 1, facing.getModX() * x);
    }

    private static void validateCoordinates(BlockFace facing, int x, int y, int rows) {
        if (facing != BlockFace.NORTH && facing != BlockFace.SOUTH && facing != BlockFace.WEST && facing != BlockFace.EAST) {
            throw new IllegalArgumentException(Language.imageMapEvent.notSupportedDirection);
        }
        // y must fall in 0..rows-1 and x must not be negative; x has no upper bound here.
        if (rows <= 0 || x < 0 || y < 0 || y >= rows) {
            throw new IllegalArgumentException("Invalid image tile coordinates.");
        }
    }

    public static ItemFrame[][] getItemFrameMatrix(ItemFrame leftBottom, Integer columns, Integer rows) throws Exception {
        if (columns == null || rows == null || columns <= 0 || rows <= 0) {
            throw new IllegalArgumentException("Invalid image dimensions.");
        }
        // Indexed [x][y] with y=0 the top row, so x=0, y=rows-1 resolves to the block of
        // `leftBottom` itself.
        ItemFrame[][] itemFrames = new ItemFrame[columns][rows];
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                Location location = tileLocation(leftBottom.getLocation(), leftBottom.getFacing(), x, y, rows);
                ItemFrame frame = getItemFrame(location, leftBottom.getFacing());
                if (frame == null) {
                    throw new IllegalStateException(SafeMessageFormat.format(
                            Logger.getLogger("ReColorfulMap"),
                            Language.imageMapEvent.incompleteItemFrameArray,
                            columns,
                            rows));
                }
                itemFrames[x][y] = frame;
            }
        }
        return itemFrames;
    }

    static ItemFrame getItemFrame(Location location, BlockFace facing) {
        // Checked before any world access, since only an owned area may be read synchronously.
        requireOwned(location);
        if (location.getWorld() == null) {
            return null;
        }
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds toward
        // negative infinity, so block -1 falls in chunk -1.
        if (!location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            throw new UnavailableFrameAreaException(Language.imageMapEvent.unloadedChunk);
        }
        // The small search box can still catch a frame just over a block edge, so facing and exact
        // block coordinates must also match.
        for (Entity entity : location.getWorld().getNearbyEntities(location, 0.25, 0.25, 0.25)) {
            if (!(entity instanceof ItemFrame frame)) {
                continue;
            }
            if (frame.getFacing() == facing
                && entity.getLocation().getBlockX() == location.getBlockX()
                && entity.getLocation().getBlockY() == location.getBlockY()
                && entity.getLocation().getBlockZ() == location.getBlockZ()) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Folia permits region-owned code to inspect only its currently owned entity area synchronously.
     */
    static void requireOwned(Location location) {
        if (FOLIA && !Bukkit.isOwnedByCurrentRegion(location)) {
            throw new UnavailableFrameAreaException(Language.imageMapEvent.unownedRegion);
        }
    }

    /**
     * A distinct subtype, so it can be caught apart from other `IllegalStateException`s.
     */
    static final class UnavailableFrameAreaException extends IllegalStateException {
        private UnavailableFrameAreaException(String message) {
            super(message);
        }
    }

    /**
     * Folia is detected by whether its region server class can be loaded.
     */
    static boolean isFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
