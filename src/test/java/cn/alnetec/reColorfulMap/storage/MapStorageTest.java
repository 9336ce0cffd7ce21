package cn.alnetec.reColorfulMap.storage;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.storage.MapStorage.Artwork;
import cn.alnetec.reColorfulMap.storage.MapStorage.ImageReference;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapStorageTest {
    @TempDir
    Path data;

    /** Every pixel of tile (x, y) carries the colour of its tile, so copies and reads can be checked. */
    static BufferedImage tiles(int columns, int rows) {
        BufferedImage image = new BufferedImage(columns * 128, rows * 128, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++) image.setRGB(x, y, colour(x / 128, y / 128));
        return image;
    }

    static int colour(int x, int y) { return 0xFF000000 | (x * 40) << 16 | (y * 40) << 8 | 0x30; }

    private Artwork create(MapStorage storage, int columns, int rows) throws IOException {
        return storage.create(new BufferedImage(50, 20, BufferedImage.TYPE_INT_ARGB), tiles(columns, rows),
                new BufferedImage(100, 40, BufferedImage.TYPE_INT_ARGB));
    }

    @Test
    void imageReferencePathsRoundTripAndNonCanonicalPathsAreRefused() {
        UUID id = UUID.randomUUID();
        ImageReference tile = ImageReference.tile(id, 3, 12);
        assertEquals("maps/" + id + "/3_12.png", tile.path());
        assertEquals(Optional.of(tile), ImageReference.parse(tile.path()));
        ImageReference thumb = ImageReference.thumbnail(id);
        assertEquals("maps/" + id + "/thumb.png", thumb.path());
        assertEquals(Optional.of(thumb), ImageReference.parse(thumb.path()));
        assertTrue(thumb.thumbnail());
        for (String bad : new String[] { null, "", "maps/" + id + "/01_0.png", "maps/" + id + "/0_00.png",
                "maps/" + id + "/-1_0.png", "maps/" + id + "/raw.png", "maps/" + id + "/0_0.PNG",
                "maps/" + id.toString().toUpperCase() + "/0_0.png", "maps\\" + id + "\\0_0.png",
                "maps/../" + id + "/0_0.png", "/maps/" + id + "/0_0.png", "maps/" + id + "/0_0.png/",
                "maps/" + id + "/99999999999_0.png", "maps/not-a-uuid/0_0.png" })
            assertEquals(Optional.empty(), ImageReference.parse(bad), String.valueOf(bad));
        assertThrows(IllegalArgumentException.class, () -> new ImageReference(id, -1, 0));
        assertThrows(IllegalArgumentException.class, () -> ImageReference.tile(id, -1, -1));
    }

    @Test
    void createdArtworkIsDiscoveredAndAnIncompleteTileMatrixIsRefused() throws IOException {
        MapStorage storage = new MapStorage(data);
        assertThrows(IOException.class, () -> storage.create(new BufferedImage(1, 1, 1), new BufferedImage(130, 128, 1),
                new BufferedImage(1, 1, 1)));
        assertThrows(IOException.class, () -> storage.create(new BufferedImage(1, 1, 1), tiles(1, 1),
                new BufferedImage(129, 1, 1)));
        Artwork artwork = create(storage, 2, 3);
        assertEquals(new Artwork(artwork.id(), 2, 3), artwork);
        Path directory = data.resolve("maps").resolve(artwork.id().toString());
        for (String name : new String[] { "raw.png", "thumb.png", "0_0.png", "1_2.png" })
            assertTrue(Files.isRegularFile(directory.resolve(name)), name);
        assertEquals(artwork, new MapStorage(data).artwork(artwork.id()));
        assertEquals(colour(1, 2), storage.read(ImageReference.tile(artwork.id(), 1, 2)).getRGB(64, 64));
        assertEquals(100, storage.read(ImageReference.thumbnail(artwork.id())).getWidth());

        // The last tile missing: 5 files where the grid needs 6.
        Files.move(directory.resolve("1_2.png"), data.resolve("1_2.png"));
        assertThrows(IOException.class, () -> new MapStorage(data).artwork(artwork.id()));
        // A whole column missing leaves a complete 1x3 grid, which the 2x3 marker refuses.
        Files.move(data.resolve("1_2.png"), directory.resolve("1_2.png"));
        for (int y = 0; y < 3; y++) Files.delete(directory.resolve("1_" + y + ".png"));
        assertThrows(IOException.class, () -> new MapStorage(data).artwork(artwork.id()));
        // Without the marker the 1x3 grid is a valid artwork; without a thumbnail it is not.
        Files.delete(directory.resolve(".independent-artwork"));
        assertEquals(new Artwork(artwork.id(), 1, 3), new MapStorage(data).artwork(artwork.id()));
        Files.delete(directory.resolve("thumb.png"));
        assertThrows(IOException.class, () -> new MapStorage(data).artwork(artwork.id()));
        assertThrows(IOException.class, () -> storage.artwork(UUID.randomUUID()));
    }

    @Test
    void deletedArtworksAndTilesAreTombstoned() throws IOException {
        MapStorage storage = new MapStorage(data);
        Artwork whole = create(storage, 1, 1);
        ImageReference wholeTile = ImageReference.tile(whole.id(), 0, 0);
        assertTrue(storage.deleteArtwork(whole.id()));
        assertTrue(storage.isDeleted(whole.id()));
        assertTrue(storage.isDeleted(wholeTile));
        assertFalse(Files.exists(data.resolve("maps").resolve(whole.id().toString())));
        assertThrows(IOException.class, () -> storage.read(wholeTile));
        assertThrows(IOException.class, () -> storage.artwork(whole.id()));
        assertEquals(Optional.empty(), storage.cachedArtwork(whole.id()));
        assertFalse(storage.deleteArtwork(whole.id()));

        Artwork pair = create(storage, 2, 1);
        ImageReference left = ImageReference.tile(pair.id(), 0, 0);
        ImageReference right = ImageReference.tile(pair.id(), 1, 0);
        assertTrue(storage.deleteImage(right));
        assertTrue(storage.isDeleted(right));
        assertFalse(storage.isDeleted(left));
        assertFalse(storage.isDeleted(pair.id()));
        assertThrows(IOException.class, () -> storage.read(right));
        assertThrows(IOException.class, () -> storage.artwork(pair.id()));
        assertFalse(storage.deleteImage(right));
        // The last tile takes the whole artwork with it.
        assertTrue(storage.deleteImage(left));
        assertTrue(storage.isDeleted(pair.id()));
        assertFalse(Files.exists(data.resolve("maps").resolve(pair.id().toString())));

        // A thumbnail reference deletes the artwork; an artwork without the marker loses nothing.
        Artwork byThumb = create(storage, 1, 1);
        assertTrue(storage.deleteImage(ImageReference.thumbnail(byThumb.id())));
        assertTrue(storage.isDeleted(byThumb.id()));
        Artwork unmarked = create(storage, 2, 1);
        Files.delete(data.resolve("maps").resolve(unmarked.id().toString()).resolve(".independent-artwork"));
        assertFalse(storage.deleteImage(ImageReference.tile(unmarked.id(), 1, 0)));
        assertEquals(colour(1, 0), storage.read(ImageReference.tile(unmarked.id(), 1, 0)).getRGB(0, 0));
    }

    @Test
    void copiesAreIndependentArtworks() throws IOException {
        MapStorage storage = new MapStorage(data);
        Artwork source = create(storage, 2, 2);
        Artwork copy = storage.copyArtwork(source.id());
        Artwork byThumbnail = storage.copyImage(ImageReference.thumbnail(source.id()));
        Artwork single = storage.copyImage(ImageReference.tile(source.id(), 1, 1));
        assertNotEquals(source.id(), copy.id());
        assertEquals(2, copy.columns());
        assertEquals(2, copy.rows());
        assertEquals(new Artwork(byThumbnail.id(), 2, 2), byThumbnail);
        assertEquals(new Artwork(single.id(), 1, 1), single);
        assertTrue(storage.deleteArtwork(source.id()));

        MapStorage reopened = new MapStorage(data);
        assertEquals(copy, reopened.artwork(copy.id()));
        assertEquals(single, reopened.artwork(single.id()));
        for (int x = 0; x < 2; x++)
            for (int y = 0; y < 2; y++)
                assertEquals(colour(x, y), reopened.read(ImageReference.tile(copy.id(), x, y)).getRGB(5, 5));
        assertEquals(colour(1, 1), reopened.read(ImageReference.tile(single.id(), 0, 0)).getRGB(5, 5));
        assertEquals(colour(1, 1), reopened.read(ImageReference.thumbnail(single.id())).getRGB(5, 5));
        // Each copy carries its own marker, so deleting a tile of one leaves the other whole.
        assertTrue(reopened.deleteImage(ImageReference.tile(copy.id(), 0, 0)));
        assertEquals(byThumbnail, reopened.artwork(byThumbnail.id()));
        assertThrows(IOException.class, () -> storage.copyArtwork(source.id()));
        assertThrows(IOException.class, () -> storage.copyImage(ImageReference.tile(byThumbnail.id(), 2, 0)));
    }

    @Test
    void cleanTemporaryFilesRemovesOnlyAbandonedStagingDirectories() throws IOException {
        MapStorage storage = new MapStorage(data);
        Artwork kept = create(storage, 1, 1);
        Path maps = data.resolve("maps");
        Path staged = Files.createDirectory(maps.resolve(".recolorfulmap-artwork-" + UUID.randomUUID() + ".tmp"));
        Files.writeString(staged.resolve("0_0.png"), "partial");
        Path deleting = Files.createDirectory(maps.resolve(".recolorfulmap-delete-" + UUID.randomUUID() + ".tmp"));
        Files.createDirectory(deleting.resolve("nested"));
        Path[] others = { maps.resolve(".recolorfulmap-other-" + UUID.randomUUID() + ".tmp"),
                maps.resolve(".recolorfulmap-artwork-" + UUID.randomUUID().toString().toUpperCase() + ".tmp"),
                maps.resolve("notes.tmp") };
        for (Path other : others) Files.createDirectory(other);

        assertEquals(2, storage.cleanTemporaryFiles());
        assertFalse(Files.exists(staged));
        assertFalse(Files.exists(deleting));
        for (Path other : others) assertTrue(Files.exists(other), other.toString());
        assertEquals(kept, new MapStorage(data).artwork(kept.id()));
        assertEquals(0, storage.cleanTemporaryFiles());
    }

    @Test
    void legacyMapIndexRefusesToStart() throws IOException {
        for (String legacy : new String[] { "maps.yml", "maps.yaml" }) {
            Path folder = Files.createDirectories(data.resolve(legacy + "-case").resolve("maps"));
            Files.writeString(folder.resolve(legacy), "maps: {}\n");
            IOException refused = assertThrows(IOException.class, () -> new MapStorage(folder.getParent()));
            assertTrue(refused.getMessage().contains("Legacy map index"), refused.getMessage());
        }
        new MapStorage(data.resolve("fresh"));
        assertTrue(Files.isDirectory(data.resolve("fresh").resolve("maps")));
    }
}
