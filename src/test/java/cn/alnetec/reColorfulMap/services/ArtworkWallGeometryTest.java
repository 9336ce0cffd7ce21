/*
 * Checks the artwork wall geometry in pure arithmetic: where a tile sits for each horizontal
 * facing, and that originLocation undoes tileLocation on every tile of a 3 x 3 wall. It also
 * checks that the origin passed in is left unchanged and which faces and indices are refused. On a
 * running host it checks the frame matrix read from a built 3 x 2 wall. There frames[x][y] is the
 * host's frame (x, 1 - y), so the rows run opposite to the host's numbering, and a start that
 * cannot cover the wall is refused.
 */
package cn.alnetec.reColorfulMap.services;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.Language;
import cn.alnetec.standin.Host;

import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.ItemFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtworkWallGeometryTest {
    @Test
    void tilesRunRightwardsAsTheViewerSeesTheWallAndOriginIsTheInverse() {
        Location origin = new Location(null, 10.5, 64.5, -3.5);
        // Tile (2, 0) of a 3-row wall: two columns to the viewer's right, two rows up.
        BlockFace[] faces = { BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST };
        // The y offset is 2 for every face; the column shift of 2 lands on -x for north, +x for
        // south, -z for east and +z for west.
        double[][] offsets = { { -2, 2, 0 }, { 2, 2, 0 }, { 0, 2, -2 }, { 0, 2, 2 } };
        for (int i = 0; i < faces.length; i++) {
            Location tile = ArtworkWallGeometry.tileLocation(origin, faces[i], 2, 0, 3);
            assertEquals(origin.clone().add(offsets[i][0], offsets[i][1], offsets[i][2]), tile, faces[i].name());
            // Round trip over all nine tiles for each face: mapping a tile back must give exactly
            // the original origin.
            for (int x = 0; x < 3; x++)
                for (int y = 0; y < 3; y++)
                    assertEquals(origin, ArtworkWallGeometry.originLocation(
                            ArtworkWallGeometry.tileLocation(origin, faces[i], x, y, 3), faces[i], x, y, 3));
        }
        // Location is mutable, so this confirms that neither method changed the origin it was
        // given.
        assertEquals(new Location(null, 10.5, 64.5, -3.5), origin);
        for (BlockFace face : new BlockFace[] { BlockFace.UP, BlockFace.DOWN }) {
            // Vertical faces are refused by both methods, and the tile refusal carries the
            // language text.
            IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                    () -> ArtworkWallGeometry.tileLocation(origin, face, 0, 0, 1));
            assertEquals(Language.imageMapEvent.notSupportedDirection, refused.getMessage());
            assertThrows(IllegalArgumentException.class, () -> ArtworkWallGeometry.originLocation(origin, face, 0, 0, 1));
        }
        // Each triple is column, row, rows: a negative column or row, a row equal to the row
        // count, and zero rows are each refused.
        for (int[] bad : new int[][] { { -1, 0, 2 }, { 0, -1, 2 }, { 0, 2, 2 }, { 0, 0, 0 } })
            assertThrows(IllegalArgumentException.class,
                    () -> ArtworkWallGeometry.tileLocation(origin, BlockFace.NORTH, bad[0], bad[1], bad[2]));
    }

    @Test
    void frameMatrixIsReadFromTheBottomLeftFrameAndAnIncompleteWallIsRefused(@TempDir Path data) throws Exception {
        try (Host host = new Host(Path.of("target", "classes").toAbsolutePath(), data)) {
            host.wall(3, 2, false);
            ItemFrame origin = host.frame(0, 0);
            // The frames are looked up in the world, so the read runs on the host's main thread
            // through onMain.
            ItemFrame[][] frames = host.onMain(() -> ArtworkWallGeometry.getItemFrameMatrix(origin, 3, 2));
            for (int x = 0; x < 3; x++)
                for (int y = 0; y < 2; y++)
                    assertEquals(host.frame(x, 1 - y).getUniqueId(), frames[x][y].getUniqueId(), x + "," + y);
            // Starting at frame (1, 0), a 3 x 2 wall would reach past the built frames, so the
            // read fails with the incomplete-wall text formatted with 3 and 2.
            IllegalStateException incomplete = assertThrows(IllegalStateException.class,
                    () -> host.onMain(() -> ArtworkWallGeometry.getItemFrameMatrix(host.frame(1, 0), 3, 2)));
            assertEquals(String.format(Language.imageMapEvent.incompleteItemFrameArray, 3, 2), incomplete.getMessage());
            // A zero column count is refused as an argument error.
            assertThrows(IllegalArgumentException.class, () -> ArtworkWallGeometry.getItemFrameMatrix(origin, 0, 2));
        }
    }
}
