/*
 * Stores each artwork as a directory under a maps root holding raw.png, thumb.png, tile PNGs named
 * x_y.png and optionally an ownership marker, and works out artwork metadata by scanning those
 * directories. The writers (create, copyArtwork, copyImage) fill a hidden staging directory,
 * rename it atomically into place, and then cache the resulting Artwork; deletion first renames
 * the directory to a hidden delete name and then removes it. An access-ordered cache paired with
 * directory modification times lets artwork() skip rescans until a directory's time changes, and a
 * separate set marks cached artworks whose images have all decoded. Tombstone sets record artworks
 * and tiles deleted by this process so that stale references are rejected. Staging paths in use
 * are tracked so that cleanTemporaryFiles leaves them alone.
 */
package cn.alnetec.reColorfulMap.storage;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Persists full artwork tiles and a thumbnail under {@code maps/<uuid>}. The directory structure is
 * the authoritative artwork registry. Queries scan the filesystem on demand; caches contain only
 * immutable snapshots and are invalidated when the artwork directory changes.
 */
public final class MapStorage {
    /**
     * Edge length in pixels of every tile, and the upper bound for both dimensions of any decoded
     * image, including thumbnails.
     */
    private static final int TILE_SIZE = 128;
    /**
     * Coordinates have no leading zeros, so "01_0.png" is not a tile; "99999999999_0.png" matches
     * the pattern but makes Integer.parseInt fail, and the callers handle that.
     */
    private static final Pattern TILE_NAME = Pattern.compile("(0|[1-9][0-9]*)_(0|[1-9][0-9]*)\\.png");
    /**
     * Hex digits are lowercase only, matching UUID.toString, so a path with an uppercase UUID
     * never parses.
     */
    private static final String UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";
    /**
     * Group 1 is the UUID and group 2 the file name, either thumb.png or a tile name; raw.png and
     * the marker file never match.
     */
    private static final Pattern IMAGE_PATH = Pattern.compile("maps/(" + UUID_PATTERN + ")/(thumb\\.png|(?:0|[1-9][0-9]*)_(?:0|[1-9][0-9]*)\\.png)");
    private static final String TEMP_PREFIX = ".recolorfulmap-";
    /**
     * Matches only the staging names built from TEMP_PREFIX by the writers and deleteArtwork, so
     * cleanTemporaryFiles ignores unrelated hidden files.
     */
    private static final Pattern TEMP_NAME = Pattern.compile("\\." + "recolorfulmap-(?:artwork|delete)-" + UUID_PATTERN + "\\.tmp");

    /**
     * Real path fixed in the constructor; every artwork and staging path is resolved directly
     * beneath it.
     */
    private final Path mapsDirectory;
    /**
     * Staging and delete directories that a running operation is using. Each entry is added before
     * its directory exists and removed in a finally block.
     */
    private final Set<Path> activeStaging = ConcurrentHashMap.newKeySet();
    /**
     * Never cleared, so a deleted UUID stays rejected for the life of this object.
     */
    private final Set<UUID> deletedArtworks = ConcurrentHashMap.newKeySet();
    /**
     * Per-tile tombstones from deleteImage; only isDeleted(ImageReference) consults them.
     */
    private final Set<ImageReference> deletedImages = ConcurrentHashMap.newKeySet();
    /**
     * Marker recording the id and grid size of artworks written here; deleteImage acts only on
     * artworks that carry it.
     */
    private static final String INDEPENDENT_FILE = ".independent-artwork";
    /**
     * Passing true makes the map access-ordered, so its first key is the least recently used.
     * Access to this map and to artworkDirectoryTimes is guarded by synchronizing on this map.
     */
    private final Map<UUID, Artwork> artworks = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Directory modification time recorded when an artwork was cached; artwork() reuses the cache
     * entry only while the current time equals it.
     */
    private final Map<UUID, FileTime> artworkDirectoryTimes = new HashMap<>();
    /**
     * Caching a 4097th artwork evicts the least recently accessed one.
     */
    private static final int MAX_CACHED_ARTWORKS = 4096;
    /**
     * An id stays here only while it is cached, because every path that removes an entry from
     * artworks clears it here too.
     */
    private final Set<UUID> validatedArtworks = ConcurrentHashMap.newKeySet();

    /** Stable, validated identifier for an artwork image asset rather than a filesystem path. */
    public record ImageReference(UUID artwork, int x, int y) {
        /** Creates an image reference, treating {@code x == y == -1} as the thumbnail. */
        public ImageReference {
            Objects.requireNonNull(artwork, "artwork");
            // Accepts the sentinel pair (-1, -1) or two non-negative coordinates; (-1, 5) is
            // rejected because y differs from -1 while x is negative.
            if ((x != -1 || y != -1) && (x < 0 || y < 0)) throw new IllegalArgumentException("Invalid image coordinates");
        }

        /** Returns true when this reference identifies the preview thumbnail. */
        public boolean thumbnail() { return x == -1; }

        /** Returns the canonical relative path for this reference. */
        public String path() { return "maps/" + artwork + "/" + (thumbnail() ? "thumb.png" : x + "_" + y + ".png"); }

        /** Parses a canonical PNG asset path using forward slashes. */
        public static Optional<ImageReference> parse(String path) {
            if (path == null) return Optional.empty();
            Matcher matcher = IMAGE_PATH.matcher(path);
            if (!matcher.matches()) return Optional.empty();
            try {
                // UUID.fromString throws IllegalArgumentException on failure, which the catch
                // below turns into an empty result.
                UUID id = UUID.fromString(matcher.group(1));
                if (matcher.group(2).equals("thumb.png")) return Optional.of(thumbnail(id));
                // IMAGE_PATH captures the tile coordinates only inside non-capturing groups, so
                // the name is matched again to extract them.
                Matcher tile = TILE_NAME.matcher(matcher.group(2));
                if (!tile.matches()) return Optional.empty();
                // A coordinate such as 3000000000 makes parseInt throw NumberFormatException, a
                // subclass of IllegalArgumentException, so the result is empty instead of an
                // exception.
                return Optional.of(tile(id, Integer.parseInt(tile.group(1)), Integer.parseInt(tile.group(2))));
            } catch (IllegalArgumentException exception) {
                return Optional.empty();
            }
        }

        /**
         * Builds the (-1, -1) sentinel that thumbnail() detects by its x alone.
         */
        public static ImageReference thumbnail(UUID artwork) { return new ImageReference(artwork, -1, -1); }
        /**
         * Stricter than the constructor because it also refuses the sentinel, so a tile reference
         * can never read as a thumbnail.
         */
        public static ImageReference tile(UUID artwork, int x, int y) {
            if (x < 0 || y < 0) throw new IllegalArgumentException("Negative tile coordinates");
            return new ImageReference(artwork, x, y);
        }
    }

    /** Skeleton metadata with identity and grid dimensions only. */
    public record Artwork(UUID id, int columns, int rows) {
        /**
         * A zero or negative grid size is refused, so every Artwork has at least one tile.
         */
        public Artwork { Objects.requireNonNull(id, "id"); if (columns <= 0 || rows <= 0) throw new IllegalArgumentException("Invalid artwork dimensions"); }
    }

    /**
     * Creates or validates the map storage root below the plugin data directory.
     * Refuses to start when a legacy map index is still present.
     */
    public MapStorage(Path pluginDataDirectory) throws IOException {
        Objects.requireNonNull(pluginDataDirectory, "pluginDataDirectory");
        Files.createDirectories(pluginDataDirectory);
        // toRealPath resolves links in the data directory itself; only the final "maps" component
        // is then tested for being a link.
        mapsDirectory = pluginDataDirectory.toRealPath().resolve("maps");
        // Checked before creation, so an existing link under this name is refused rather than
        // reused.
        if (Files.isSymbolicLink(mapsDirectory)) throw new IOException("The maps directory must not be a symbolic link: " + mapsDirectory);
        Files.createDirectories(mapsDirectory);
        // Both index names are probed with NOFOLLOW_LINKS, so even a dangling link by either name
        // blocks startup.
        for (String legacy : new String[] { "maps.yml", "maps.yaml" }) {
            Path legacyIndex = mapsDirectory.resolve(legacy);
            if (Files.exists(legacyIndex, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Legacy map index found: " + legacyIndex
                        + ". Stop the server and run the offline migration script before starting ReColorfulMap.");
        }
    }

    /**
     * Writes an artwork through a staging directory and an atomic rename.
     * {@code original} is stored as the raw image; {@code centered} is split into 128x128 tiles;
     * {@code thumbnail} is a 1–128 pixel preview whose dimensions may differ from the tile matrix.
     */
    public Artwork create(BufferedImage original, BufferedImage centered, BufferedImage thumbnail) throws IOException {
        Objects.requireNonNull(original, "original");
        Objects.requireNonNull(centered, "centered");
        Objects.requireNonNull(thumbnail, "thumbnail");
        // A 256x384 image gives 2 columns and 3 rows; a width of 200 is refused.
        if (centered.getWidth() % TILE_SIZE != 0 || centered.getHeight() % TILE_SIZE != 0)
            throw new IOException("Centered image dimensions must be multiples of 128");
        // Only the thumbnail is bounded here; the original is stored at any size.
        validateMapDimensions(thumbnail.getWidth(), thumbnail.getHeight());
        checkMapsDirectory();
        // One random UUID names both the staging directory and the final directory, and the
        // staging name matches TEMP_NAME.
        UUID id = UUID.randomUUID();
        Path target = mapsDirectory.resolve(id.toString());
        Path temporary = mapsDirectory.resolve(TEMP_PREFIX + "artwork-" + id + ".tmp");
        // Registered before the directory exists. Since create is not synchronized, this set, not
        // the object lock, stops cleanTemporaryFiles from deleting it mid-write.
        activeStaging.add(temporary);
        // Set only once this call has made the directory, so a failed createDirectory, for example
        // on a name collision, never deletes a directory this call does not own.
        boolean createdTemporary = false;
        try {
            Files.createDirectory(temporary);
            createdTemporary = true;
            writePng(original, temporary.resolve("raw.png"));
            writePng(thumbnail, temporary.resolve("thumb.png"));
            int columns = centered.getWidth() / TILE_SIZE;
            int rows = centered.getHeight() / TILE_SIZE;
            // Tiles are cut row by row; tile x_y starts at pixel (128*x, 128*y), so 1_2.png starts
            // at (128, 256).
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < columns; x++) writePng(centered.getSubimage(x * TILE_SIZE, y * TILE_SIZE,
                        TILE_SIZE, TILE_SIZE), temporary.resolve(x + "_" + y + ".png"));
            // Written only after every image succeeded; artwork() later checks its columns and
            // rows against the tile files.
            writeIndependentMarker(temporary, id, columns, rows);
            // The atomic rename publishes the directory in one step, so readers see either no
            // artwork or a complete one; it throws if the filesystem cannot move atomically.
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            // cacheArtwork records the new directory's time, so the next artwork() call for this
            // id is a cache hit.
            return cacheArtwork(new Artwork(id, columns, rows));
        } finally {
            try {
                // After a successful move the staging path is gone and this does nothing; after a
                // failure it removes the partial directory without replacing the original
                // exception.
                if (createdTemporary) deleteTemporaryQuietly(temporary);
            } finally {
                activeStaging.remove(temporary);
            }
        }
    }

    /** Clones one existing artwork into a fresh independent artwork. */
    public synchronized Artwork copyArtwork(UUID sourceId) throws IOException {
        // artwork() rescans the source if its directory changed, and validateArtwork decodes every
        // image unless already validated, so a corrupt source fails before anything is copied.
        Artwork source = artwork(sourceId);
        validateArtwork(source);
        Path sourceDirectory = artworkDirectory(sourceId);
        Path original = sourceDirectory.resolve("raw.png");
        // raw.png is optional in the source; when it is absent the copy has none either.
        boolean hasOriginal = Files.exists(original, LinkOption.NOFOLLOW_LINKS);
        if (hasOriginal) requireRegularFile(original);
        UUID id = UUID.randomUUID();
        Path target = mapsDirectory.resolve(id.toString());
        Path temporary = mapsDirectory.resolve(TEMP_PREFIX + "artwork-" + id + ".tmp");
        activeStaging.add(temporary);
        boolean createdTemporary = false;
        try {
            Files.createDirectory(temporary);
            createdTemporary = true;
            if (hasOriginal) copyImage(original, temporary.resolve("raw.png"));
            copyImage(sourceDirectory.resolve("thumb.png"), temporary.resolve("thumb.png"));
            for (int y = 0; y < source.rows(); y++)
                for (int x = 0; x < source.columns(); x++) {
                    String name = x + "_" + y + ".png";
                    copyImage(sourceDirectory.resolve(name), temporary.resolve(name));
                }
            // The copy always gets a marker with its own id, even when the source had none, which
            // lets deleteImage act on it.
            writeIndependentMarker(temporary, id, source.columns(), source.rows());
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            return cacheArtwork(new Artwork(id, source.columns(), source.rows()));
        } finally {
            try {
                if (createdTemporary) deleteTemporaryQuietly(temporary);
            } finally {
                activeStaging.remove(temporary);
            }
        }
    }

    /** Clones one tile into a fresh single-tile artwork; a thumbnail reference copies the whole artwork. */
    public synchronized Artwork copyImage(ImageReference reference) throws IOException {
        // Java monitors are reentrant, so calling the synchronized copyArtwork from here does not
        // block.
        if (reference.thumbnail()) return copyArtwork(reference.artwork());
        // Decoding first proves the tile is a PNG of at most 128x128 before any file is copied.
        read(reference);
        Path source = artworkDirectory(reference.artwork()).resolve(reference.x() + "_" + reference.y() + ".png");
        UUID id = UUID.randomUUID();
        Path temporary = mapsDirectory.resolve(TEMP_PREFIX + "artwork-" + id + ".tmp");
        Path target = mapsDirectory.resolve(id.toString());
        activeStaging.add(temporary);
        boolean createdTemporary = false;
        try {
            Files.createDirectory(temporary);
            createdTemporary = true;
            // One tile file becomes the raw image, the thumbnail and the only tile 0_0 of a 1x1
            // artwork.
            for (String name : new String[] { "raw.png", "thumb.png", "0_0.png" }) copyImage(source, temporary.resolve(name));
            writeIndependentMarker(temporary, id, 1, 1);
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            return cacheArtwork(new Artwork(id, 1, 1));
        } finally {
            try {
                if (createdTemporary) deleteTemporaryQuietly(temporary);
            } finally {
                activeStaging.remove(temporary);
            }
        }
    }

    private static void copyImage(Path source, Path target) throws IOException {
        // Checked before each file so that a long copy loop stops early once the thread is
        // interrupted.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Artwork copy was interrupted");
        requireRegularFile(source);
        // Without copy options this throws if the target already exists.
        Files.copy(source, target);
    }

    /**
     * Key=value lines in Properties syntax; independentArtwork requires version 1 and an id
     * matching the directory.
     */
    private static void writeIndependentMarker(Path directory, UUID id, int columns, int rows) throws IOException {
        Files.writeString(directory.resolve(INDEPENDENT_FILE), "version=1\nid=" + id + "\n"
                + "columns=" + columns + "\nrows=" + rows + "\n");
    }

    /**
     * Returns empty only when no marker exists; a marker that is not a regular file, is over 1024
     * bytes, or holds a wrong version, a wrong id or bad sizes causes an IOException instead.
     */
    private Optional<Artwork> independentArtwork(Path directory, UUID id) throws IOException {
        Path marker = directory.resolve(INDEPENDENT_FILE);
        if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        requireRegularFile(marker);
        if (Files.size(marker) > 1024) throw new IOException("Invalid artwork ownership marker");
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(marker)) {
            properties.load(reader);
        }
        try {
            if (!"1".equals(properties.getProperty("version")) || !id.toString().equals(properties.getProperty("id")))
                throw new IllegalArgumentException("Wrong artwork ownership marker identity");
            // A missing key hands null to parseInt, which throws NumberFormatException; that, and
            // a non-positive size refused by Artwork, are both IllegalArgumentException and are
            // rewrapped below.
            return Optional.of(new Artwork(id, Integer.parseInt(properties.getProperty("columns")),
                    Integer.parseInt(properties.getProperty("rows"))));
        } catch (IllegalArgumentException failure) {
            throw new IOException("Invalid artwork ownership marker", failure);
        }
    }

    /** Discovers and validates a complete artwork directory from the filesystem. */
    public Artwork artwork(UUID id) throws IOException {
        // Checked first, so a deleted id fails even if a directory with that name appears again.
        if (isDeleted(id)) throw new IOException("Artwork was deleted: " + id);
        Path directory = artworkDirectory(id);
        // Read outside the lock; adding or removing a file usually changes a directory's time,
        // which forces a rescan below.
        FileTime modified = Files.getLastModifiedTime(directory, LinkOption.NOFOLLOW_LINKS);
        synchronized (artworks) {
            Artwork cached = artworks.get(id);
            if (cached != null && modified.equals(artworkDirectoryTimes.get(id))) return cached;
            // On a miss or a changed time, both the entry and its validation flag are dropped, so
            // validateArtwork must decode the images again.
            artworks.remove(id);
            artworkDirectoryTimes.remove(id);
            validatedArtworks.remove(id);
        }
        // Starting at -1 makes a directory without tiles fail the completeness check.
        int maxX = -1;
        int maxY = -1;
        long count = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                Matcher matcher = TILE_NAME.matcher(file.getFileName().toString());
                // raw.png, thumb.png and the marker fail this match and are skipped.
                if (!matcher.matches()) continue;
                requireRegularFile(file);
                try {
                    int x = Integer.parseInt(matcher.group(1));
                    int y = Integer.parseInt(matcher.group(2));
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    count++;
                } catch (NumberFormatException exception) {
                    throw new IOException("Invalid tile coordinates: " + file, exception);
                }
            }
        }
        // Tile names are unique and non-negative, so the count equals (maxX+1)*(maxY+1) only when
        // every cell exists: 0_0, 1_0, 0_1 and 1_1 give 4 = 2*2, while 0_0 and 1_1 alone give 2.
        // The MAX_VALUE guard keeps maxX + 1 from overflowing.
        if (maxX < 0 || maxY < 0 || maxX == Integer.MAX_VALUE || maxY == Integer.MAX_VALUE
                || count != (long) (maxX + 1) * (maxY + 1))
            throw new IOException("Incomplete tile matrix: " + directory);
        // When a marker is present, its recorded size must equal the scanned grid.
        Optional<Artwork> independent = independentArtwork(directory, id);
        if (independent.isPresent() && (independent.get().columns() != maxX + 1 || independent.get().rows() != maxY + 1))
            throw new IOException("Incomplete independent artwork matrix: " + directory);
        // The thumbnail must exist here, but it is decoded only on demand.
        requireRegularFile(directory.resolve("thumb.png"));
        return cacheArtwork(new Artwork(id, maxX + 1, maxY + 1));
    }

    /** Returns already cached artwork metadata without touching the filesystem. */
    public Optional<Artwork> cachedArtwork(UUID id) {
        synchronized (artworks) {
            // get on an access-ordered map reorders it, so even this lookup has to hold the lock.
            return deletedArtworks.contains(id) ? Optional.empty() : Optional.ofNullable(artworks.get(id));
        }
    }

    private Artwork cacheArtwork(Artwork artwork) throws IOException {
        // Read before taking the lock, so no filesystem call runs while it is held.
        FileTime modified = Files.getLastModifiedTime(artworkDirectory(artwork.id()), LinkOption.NOFOLLOW_LINKS);
        synchronized (artworks) {
            // A tombstoned id is refused under the same lock that deleteArtwork holds when it
            // clears the cache, so a deleted artwork is not cached again.
            if (deletedArtworks.contains(artwork.id())) throw new IOException("Artwork was deleted: " + artwork.id());
            artworks.put(artwork.id(), artwork);
            artworkDirectoryTimes.put(artwork.id(), modified);
            // Eviction takes the first, least recently used key and drops its time and validation
            // flag with it.
            while (artworks.size() > MAX_CACHED_ARTWORKS) {
                UUID oldest = artworks.keySet().iterator().next();
                artworks.remove(oldest);
                artworkDirectoryTimes.remove(oldest);
                validatedArtworks.remove(oldest);
            }
        }
        return artwork;
    }

    /** Decodes the thumbnail and every tile once while the artwork stays cached. */
    public void validateArtwork(Artwork artwork) throws IOException {
        if (isDeleted(artwork.id())) throw new IOException("Artwork was deleted: " + artwork.id());
        // Skips decoding for artworks already fully decoded while they stayed cached.
        if (validatedArtworks.contains(artwork.id())) return;
        read(ImageReference.thumbnail(artwork.id()));
        // Column-major here, row-major when writing; the order only decides which bad tile is
        // reported first.
        for (int x = 0; x < artwork.columns(); x++)
            for (int y = 0; y < artwork.rows(); y++) {
                // Lets an interrupt cancel validation of a large grid between tiles.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Artwork validation was interrupted");
                read(ImageReference.tile(artwork.id(), x, y));
            }
        synchronized (artworks) {
            // Checked again, because the artwork may have been deleted while its images were
            // decoding.
            if (isDeleted(artwork.id())) throw new IOException("Artwork was deleted: " + artwork.id());
            // If the entry was evicted or invalidated meanwhile, the flag is not set, and a later
            // call decodes again.
            if (artworks.containsKey(artwork.id())) validatedArtworks.add(artwork.id());
        }
    }

    /** Decodes an image only on demand, never during metadata discovery. */
    public BufferedImage read(ImageReference reference) throws IOException {
        Objects.requireNonNull(reference, "reference");
        Path directory = artworkDirectory(reference.artwork());
        Path file = directory.resolve(reference.thumbnail() ? "thumb.png" : reference.x() + "_" + reference.y() + ".png");
        requireRegularFile(file);
        // Buffers the stream in memory, not in a temporary file; both streams close when the block
        // exits.
        try (InputStream input = Files.newInputStream(file); ImageInputStream imageInput = new MemoryCacheImageInputStream(input)) {
            // Readers are picked by sniffing the content, not the extension, so a renamed JPEG is
            // caught by the format check below.
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInput);
            if (!readers.hasNext()) throw new IOException("Invalid PNG image: " + file);
            ImageReader reader = readers.next();
            try {
                if (!reader.getFormatName().equalsIgnoreCase("png")) throw new IOException("Not a PNG image: " + file);
                // Seek-forward-only and ignore-metadata limit buffering and skip metadata parsing.
                reader.setInput(imageInput, true, true);
                // Dimensions come from the header before decoding, so a 4096x4096 file is refused
                // without allocating its pixels.
                validateMapDimensions(reader.getWidth(0), reader.getHeight(0));
                BufferedImage decoded = reader.read(0);
                if (decoded == null) throw new IOException("Invalid PNG image: " + file);
                return decoded;
            } finally {
                // Runs on every path, including a failed format or size check.
                reader.dispose();
            }
        }
    }

    /** Deletes a whole artwork, including its raw image, thumbnail, and tiles. */
    public synchronized boolean deleteArtwork(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        checkMapsDirectory();
        Path directory = mapsDirectory.resolve(id.toString());
        // A missing directory returns false without adding a tombstone.
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) return false;
        // A plain file or a symbolic link under the id's name is refused.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Unsafe artwork directory: " + directory);
        // The stale name matches TEMP_NAME, so if deleteTree never finishes, cleanTemporaryFiles
        // can remove what is left.
        Path stale = mapsDirectory.resolve(TEMP_PREFIX + "delete-" + UUID.randomUUID() + ".tmp");
        activeStaging.add(stale);
        try {
            // The artwork vanishes from its real name in one step before its files are removed one
            // by one.
            Files.move(directory, stale, StandardCopyOption.ATOMIC_MOVE);
            // Tombstoned only after the rename succeeded, so a failed move leaves the artwork
            // usable.
            deletedArtworks.add(id);
            synchronized (artworks) {
                artworks.remove(id);
                artworkDirectoryTimes.remove(id);
                validatedArtworks.remove(id);
            }
            // If this throws, the artwork is already renamed away and tombstoned; the stale
            // directory remains for cleanTemporaryFiles.
            deleteTree(stale);
            return true;
        } finally {
            activeStaging.remove(stale);
        }
    }

    /**
     * Deletes one full-resolution tile of an independent artwork. When no tiles remain, or the thumbnail is
     * referenced, the whole artwork directory is deleted.
     */
    public synchronized boolean deleteImage(ImageReference reference) throws IOException {
        if (isDeleted(reference.artwork())) return false;
        Path directory = artworkDirectory(reference.artwork());
        // Artworks without a marker are left untouched and give false; a malformed marker throws.
        if (independentArtwork(directory, reference.artwork()).isEmpty()) return false;
        if (reference.thumbnail()) return deleteArtwork(reference.artwork());
        Path file = directory.resolve(reference.x() + "_" + reference.y() + ".png");
        // A tile already removed gives false.
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return false;
        requireRegularFile(file);
        Files.delete(file);
        // Callers holding this exact reference can detect the deletion even though the artwork
        // still exists.
        deletedImages.add(reference);
        boolean tilesRemain = false;
        // Stops at the first tile name; in a 2x1 artwork, deleting 0_0 leaves 1_0, so the
        // directory is kept.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path remaining : files)
                if (TILE_NAME.matcher(remaining.getFileName().toString()).matches()) {
                    tilesRemain = true;
                    break;
                }
        }
        if (!tilesRemain) return deleteArtwork(reference.artwork());
        // Dropping the entry forces the next artwork() call to rescan rather than return the old
        // grid size.
        synchronized (artworks) {
            artworks.remove(reference.artwork());
            artworkDirectoryTimes.remove(reference.artwork());
            validatedArtworks.remove(reference.artwork());
        }
        return true;
    }

    /** Returns whether a caller-held image reference is known to have been deleted by this process. */
    public boolean isDeleted(ImageReference reference) {
        // True when either the whole artwork or this particular tile was deleted.
        return isDeleted(reference.artwork()) || deletedImages.contains(reference);
    }

    /** Tombstones let an already acquired reference reject use after its artwork identity was deleted. */
    public boolean isDeleted(UUID id) { return deletedArtworks.contains(Objects.requireNonNull(id, "id")); }

    /** Removes abandoned staging directories that are not currently in use. */
    public synchronized int cleanTemporaryFiles() throws IOException {
        checkMapsDirectory();
        int cleaned = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(mapsDirectory)) {
            for (Path file : files) {
                // Stream entries are resolved against mapsDirectory the same way staging paths are
                // built, so they compare equal to entries in activeStaging.
                if (TEMP_NAME.matcher(file.getFileName().toString()).matches() && !activeStaging.contains(file) && Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                    deleteTree(file);
                    cleaned++;
                }
            }
        }
        return cleaned;
    }

    private Path artworkDirectory(UUID id) throws IOException {
        Objects.requireNonNull(id, "id");
        checkMapsDirectory();
        Path directory = mapsDirectory.resolve(id.toString());
        // The root is checked again on every lookup in case it was removed or replaced after
        // startup; a missing entry, a plain file or a link under the id is refused.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Missing or unsafe artwork directory: " + directory);
        return directory;
    }

    private void checkMapsDirectory() throws IOException {
        if (!Files.isDirectory(mapsDirectory, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Missing or unsafe maps directory: " + mapsDirectory);
    }

    private static void requireRegularFile(Path file) throws IOException {
        // Missing paths, directories and links, even links to regular files, are all refused.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Missing or unsafe image file: " + file);
    }

    private static void validateMapDimensions(int width, int height) throws IOException {
        // Both bounds are inclusive: 128x1 passes, 129x128 fails.
        if (width <= 0 || height <= 0 || width > TILE_SIZE || height > TILE_SIZE)
            throw new IOException("Map image dimensions must be between 1 and " + TILE_SIZE + " pixels: " + width + "x" + height);
    }

    private static void writePng(BufferedImage image, Path file) throws IOException {
        // ImageIO.write returns false when no PNG writer accepts the image, which becomes an
        // exception here.
        if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG encoder unavailable: " + file);
    }

    private static void deleteTemporaryQuietly(Path path) {
        try {
            if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) deleteTree(path);
        } catch (IOException ignored) {
            // The original write failure is the actionable exception.
        }
    }

    private static void deleteTree(Path root) throws IOException {
        // walkFileTree does not follow links by default, so a link inside the tree is visited as a
        // file and deleted itself, not its target.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
                // A failure while listing a directory is rethrown, stopping the walk instead of
                // attempting to delete a directory that is not empty.
                if (exception != null) throw exception;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
