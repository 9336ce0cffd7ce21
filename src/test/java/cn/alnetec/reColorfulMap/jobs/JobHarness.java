package cn.alnetec.reColorfulMap.jobs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.alnetec.standin.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * ReColorfulMap as the stand-in server loads it from target/classes, with a temporary data folder and a local
 * image server: /img.png (the 250 x 200 test image, a 2 x 2 map), /slow.png (the same, once {@link #slow} opens)
 * and 404 for anything else.
 */
final class JobHarness implements AutoCloseable {
    static final NamespacedKey IMAGE_PATH = new NamespacedKey("re_colorful_map", "image_path");
    /** Every pixel differs, so a wrong tile, offset or orientation shows. */
    static final BufferedImage IMAGE = new BufferedImage(250, 200, BufferedImage.TYPE_INT_RGB);
    /** IMAGE centred on its 256 x 256 wall, transparent around it: the tiles are its 128 x 128 quarters. */
    static final BufferedImage WALL = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);

    static {
        for (int x = 0; x < 250; x++) for (int y = 0; y < 200; y++) IMAGE.setRGB(x, y, x << 16 | y << 8 | (x ^ y));
        WALL.createGraphics().drawImage(IMAGE, 3, 28, null);
    }

    final CountDownLatch slow = new CountDownLatch(1);
    final Path data = Files.createTempDirectory("recolorfulmap-job");
    final String url;
    final Host host;
    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private boolean stopped;

    /** Writes config.yml with the local whitelist, a 2 x 2 frame limit and the given extra keys; null writes none. */
    JobHarness(String config) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(IMAGE, "png", png);
        http.setExecutor(pool);
        http.createContext("/img.png", exchange -> send(exchange, png.toByteArray()));
        http.createContext("/slow.png", exchange -> {
            try {
                slow.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException stop) {
                Thread.currentThread().interrupt();
            }
            send(exchange, png.toByteArray());
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        if (config != null) writeConfig(config);
        host = new Host(Path.of("target", "classes").toAbsolutePath(), data);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    void writeConfig(String extra) throws IOException {
        Files.writeString(data.resolve("config.yml"),
                "maxFrameX: 2\nmaxFrameY: 2\naddressWhiteList: [\"" + url + "*\"]\n" + extra);
    }

    /** Runs the action and waits until Steve is sent a new message holding the text. */
    void expect(Runnable action, String text) {
        expect(host::messages, action, text);
    }

    void expect(String command, String text) {
        expect(host::messages, () -> host.command(command), text);
    }

    void expectConsole(String command, String text) {
        expect(host::consoleMessages, () -> host.consoleCommand(command), text);
    }

    private void expect(Supplier<List<String>> log, Runnable action, String text) {
        int seen = log.get().size();
        action.run();
        assertTrue(host.await(() -> log.get().stream().skip(seen).anyMatch(m -> m.contains(text)), 10_000),
                () -> "expected \"" + text + "\" but got " + log.get().subList(seen, log.get().size()));
    }

    /** Whether the command's immediate answer holds the text. */
    boolean answers(String command, String text) {
        int seen = host.messages().size();
        host.command(command);
        return host.messages().stream().skip(seen).anyMatch(m -> m.contains(text));
    }

    /** Waits until Steve has no generation job left, so the next /tomap starts a new one. */
    void idle() {
        assertTrue(host.await(() -> answers("/mapmanage status", "No image is currently"), 10_000));
    }

    /** Makes the test image a map through /tomap; returns the new artwork's UUID. */
    String generate() {
        List<String> before = maps();
        expect("/tomap " + url + "img.png", "Your 2x2 map is ready.");
        idle();
        List<String> added = new ArrayList<>(maps());
        before.forEach(added::remove);
        assertTrue(added.size() == 1 && added.get(0).matches("maps/[0-9a-f-]{36}/thumb\\.png"), added::toString);
        return added.get(0).split("/")[1];
    }

    ItemStack item(int slot) {
        return host.onMain(() -> host.steve().getInventory().getItem(slot));
    }

    /** The image_path of every FILLED_MAP Steve holds, once per item. */
    List<String> maps() {
        return host.onMain(() -> Arrays.stream(host.steve().getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.FILLED_MAP)
                .flatMap(item -> Collections.nCopies(item.getAmount(), path(item)).stream()).toList());
    }

    static String path(ItemStack item) {
        return item == null || !item.hasItemMeta() ? null
                : item.getItemMeta().getPersistentDataContainer().get(IMAGE_PATH, PersistentDataType.STRING);
    }

    Path dir(String artwork) {
        return data.resolve("maps").resolve(artwork);
    }

    static Set<String> files(Path directory) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    static BufferedImage read(Path file) throws IOException {
        return ImageIO.read(file.toFile());
    }

    static boolean same(BufferedImage expected, BufferedImage actual) {
        if (actual == null || actual.getWidth() != expected.getWidth() || actual.getHeight() != expected.getHeight()) return false;
        for (int x = 0; x < expected.getWidth(); x++)
            for (int y = 0; y < expected.getHeight(); y++)
                if (expected.getRGB(x, y) != actual.getRGB(x, y)) return false;
        return true;
    }

    /** Disables the plug-in (once). */
    void stop() {
        if (!stopped) {
            stopped = true;
            host.close();
        }
    }

    @Override
    public void close() throws IOException {
        slow.countDown();
        try {
            stop();
        } finally {
            http.stop(0);
            pool.shutdownNow();
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
            }
        }
    }
}
