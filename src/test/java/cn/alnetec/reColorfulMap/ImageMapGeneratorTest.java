/*
 * Runs ImageMapGenerator.generate against a loopback HTTP server that serves a 300 x 130 red PNG
 * at /wide.png and plain text at other paths, and counts its requests. Before each test, start
 * builds the server, base and a MapStorage on that test's temporary folder. One test traces how
 * scale and the frame limits set the tile grid and where the pixels land. The other checks each
 * refusal's message, that scale and address refusals download nothing, and that refusals leave no
 * artwork.
 */
package cn.alnetec.reColorfulMap;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.storage.MapStorage.ImageReference;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageMapGeneratorTest {
    /**
     * Fully opaque, so an image pixel reads back as exactly RED and the margin shows alpha 0.
     */
    private static final int RED = 0xFFCC2200;

    @TempDir
    Path data;

    private HttpServer server;
    private String base;
    private MapStorage storage;
    /**
     * Read before and after the scale and address refusals to show that they send no request.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The second value is the pixel limit, which one refusal lowers to 300 x 130 - 1; the other
     * values are the same in every call.
     */
    private final Configuration.DownloadSettings limits =
            new Configuration.DownloadSettings(1 << 20, 1_000_000, 5_000, 5_000, 10_000, 0);

    @BeforeEach
    void start() throws IOException {
        BufferedImage wide = new BufferedImage(300, 130, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 300; x++) for (int y = 0; y < 130; y++) wide.setRGB(x, y, RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(wide, "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Text still comes with status 200, so /text fails at decoding as readImageFailed
            // rather than as an HTTP error.
            byte[] body = exchange.getRequestURI().getPath().equals("/wide.png") ? png.toByteArray() : "not an image".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        storage = new MapStorage(data);
    }

    @AfterEach
    void stop() { server.stop(0); }

    private MapStorage.Artwork generate(String path, float scale, int maxColumns, int maxRows) throws IOException {
        return ImageMapGenerator.generate(storage, base + path, scale, maxColumns, maxRows, List.of(base + "/*"), limits);
    }

    private String refused(String path, float scale, int maxColumns, int maxRows) {
        return assertThrows(IOException.class, () -> generate(path, scale, maxColumns, maxRows), path + " " + scale).getMessage();
    }

    @Test
    void tilesAreTheCeilingOfTheFlooredScaledSize() throws IOException {
        // ceil(300 / 128) = 3 columns and ceil(130 / 128) = 2 rows, exactly the 3 x 2 allowed.
        MapStorage.Artwork full = generate("/wide.png", 1F, 3, 2);
        assertEquals(3, full.columns());
        assertEquals(2, full.rows());
        // A second MapStorage on the same folder reads back an equal Artwork, so the record is on
        // disk.
        assertEquals(full, new MapStorage(data).artwork(full.id()));
        // 300 x 130 centred in 384 x 256: 42 pixels of margin left, 63 above.
        assertEquals(0, storage.read(ImageReference.tile(full.id(), 0, 0)).getRGB(41, 62) >>> 24);
        assertEquals(RED, storage.read(ImageReference.tile(full.id(), 0, 0)).getRGB(42, 63));
        // The last image pixel is wall pixel (42 + 299, 63 + 129) = (341, 192), which is (85, 64)
        // in tile (2, 1) because that tile starts at (256, 128).
        assertEquals(RED, storage.read(ImageReference.tile(full.id(), 2, 1)).getRGB(85, 64));
        assertEquals(0, storage.read(ImageReference.tile(full.id(), 2, 1)).getRGB(86, 65) >>> 24);
        BufferedImage thumbnail = storage.read(ImageReference.thumbnail(full.id()));
        assertEquals(128, thumbnail.getWidth());
        // 130 x 128 / 300 is 55.47, kept as 55.
        assertEquals(55, thumbnail.getHeight());
        BufferedImage raw = ImageIO.read(data.resolve("maps").resolve(full.id().toString()).resolve("raw.png").toFile());
        assertEquals(300, raw.getWidth());

        // floor(300 x 0.855) = 256 and floor(130 x 0.855) = 111 fit exactly 2 x 1 maps.
        MapStorage.Artwork scaled = generate("/wide.png", 0.855F, 2, 1);
        assertEquals(2, scaled.columns());
        assertEquals(1, scaled.rows());
        assertEquals(RED, storage.read(ImageReference.tile(scaled.id(), 1, 0)).getRGB(127, 60));
    }

    @Test
    void sizeScaleAndPixelLimitsAreRefused() throws IOException {
        String tooLarge = Language.imageMapItem.imageSizeNotAllowed;
        assertEquals(String.format(tooLarge, 256, 256), refused("/wide.png", 1F, 2, 2));
        assertEquals(String.format(tooLarge, 384, 128), refused("/wide.png", 1F, 3, 1));
        // floor(300 x 0.86) = 258 is wider than 256, though floor(130 x 0.86) = 111 fits, so 0.855
        // passes where 0.86 fails.
        assertEquals(String.format(tooLarge, 256, 128), refused("/wide.png", 0.86F, 2, 1));
        // 300 x 0.001 and 130 x 0.001 both floor to 0 pixels, which is reported as a bad scale.
        assertEquals(Language.toMapCommand.scaleMustBeNumber, refused("/wide.png", 0.001F, 3, 2));
        assertEquals(Language.imageMapItem.readImageFailed, refused("/text", 1F, 3, 2));
        int downloads = requests.get();
        for (float scale : new float[] { 0F, -1F, Float.NaN, Float.POSITIVE_INFINITY })
            assertEquals(Language.toMapCommand.scaleMustBeNumber, refused("/wide.png", scale, 3, 2));
        String elsewhere = "http://localhost:" + server.getAddress().getPort() + "/wide.png";
        IOException notAllowed = assertThrows(IOException.class, () ->
                ImageMapGenerator.generate(storage, elsewhere, 1F, 3, 2, List.of(base + "/*"), limits));
        assertEquals(String.format(Language.imageMapItem.urlNotAllowed, elsewhere), notAllowed.getMessage());
        assertEquals(downloads, requests.get());

        // A limit one pixel under the image's 39,000 pixels is enough to refuse it.
        IOException pixels = assertThrows(IOException.class, () -> ImageMapGenerator.generate(storage, base + "/wide.png", 1F,
                3, 2, List.of(base + "/*"), new Configuration.DownloadSettings(1 << 20, 300 * 130 - 1, 5_000, 5_000, 10_000, 0)));
        assertTrue(pixels.getMessage().contains("pixel limit"), pixels.getMessage());
        // The maps folder exists but holds nothing from any refused attempt.
        try (var left = Files.list(data.resolve("maps"))) { assertEquals(0, left.count()); }
    }
}
