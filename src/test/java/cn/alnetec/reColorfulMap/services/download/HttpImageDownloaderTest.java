package cn.alnetec.reColorfulMap.services.download;

import static org.junit.jupiter.api.Assertions.*;

import cn.alnetec.reColorfulMap.Configuration.DownloadSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpImageDownloaderTest {
    @TempDir
    Path temporary;

    private HttpServer server;
    private String base;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private static final byte[] BODY = "image bytes".repeat(100).getBytes();

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            if (path.startsWith("/ok/redirect/")) {
                // /ok/redirect/<n>/<target>: n more hops, then /<target>; each Location has no host.
                String[] parts = path.split("/", 5);
                int left = Integer.parseInt(parts[3]);
                exchange.getResponseHeaders().add("Location", (left > 0 ? "/ok/redirect/" + (left - 1) + "/" : "/") + parts[4]);
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/ok/image") || path.equals("/bad/image")) {
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream body = exchange.getResponseBody()) { body.write(BODY); }
            } else if (path.equals("/ok/chunked")) {
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream body = exchange.getResponseBody()) { body.write(BODY); }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() { server.stop(0); }

    private static DownloadSettings limits(long maxBytes, int maxRedirects) {
        return new DownloadSettings(maxBytes, 1_000_000, 5_000, 5_000, 10_000, maxRedirects);
    }

    private HttpImageDownloader.Download download(String path, DownloadSettings limits) throws IOException {
        return HttpImageDownloader.download(URI.create(base + path), UrlWhitelist.compile(List.of(base + "/ok/*")),
                limits, temporary);
    }

    private String refused(String path, DownloadSettings limits) throws IOException {
        IOException failure = assertThrows(IOException.class, () -> download(path, limits).close(), path);
        try (var left = Files.list(temporary)) { assertEquals(0, left.count(), "temporary file left behind"); }
        return failure.getMessage();
    }

    @Test
    void followsWhitelistedRedirectsIntoTheTemporaryFile() throws IOException {
        Path file;
        try (HttpImageDownloader.Download download = download("/ok/redirect/2/ok/image", limits(BODY.length, 3))) {
            file = download.path();
            assertEquals(temporary, file.getParent());
            assertArrayEquals(BODY, Files.readAllBytes(file));
        }
        assertFalse(Files.exists(file));
        assertEquals(1, hits.get("/ok/redirect/0/ok/image").get());
        try (HttpImageDownloader.Download download = download("/ok/chunked", limits(BODY.length, 0))) {
            assertArrayEquals(BODY, Files.readAllBytes(download.path()));
        }
    }

    @Test
    void redirectsOffTheWhitelistAndErrorStatusesAreRefused() throws IOException {
        assertTrue(refused("/ok/redirect/0/bad/image", limits(BODY.length, 3)).contains("not allowed"));
        assertNull(hits.get("/bad/image"));
        assertTrue(refused("/bad/image", limits(BODY.length, 3)).contains("not allowed"));
        assertNull(hits.get("/bad/image"));
        assertTrue(refused("/ok/missing", limits(BODY.length, 3)).contains("HTTP 404"));
        assertThrows(IllegalArgumentException.class, () -> download("/ok/image", limits(0, 3)));
    }

    @Test
    void byteAndRedirectLimitsAreEnforced() throws IOException {
        assertTrue(refused("/ok/redirect/2/ok/image", limits(BODY.length, 2)).contains("redirect limit"));
        assertNull(hits.get("/ok/image"));
        assertTrue(refused("/ok/redirect/0/ok/image", limits(BODY.length, 0)).contains("redirect limit"));
        assertNull(hits.get("/ok/image"));
        // An advertised length over the limit, and a chunked body counted byte by byte.
        assertTrue(refused("/ok/image", limits(BODY.length - 1, 0)).contains("byte limit"));
        assertTrue(refused("/ok/chunked", limits(BODY.length - 1, 0)).contains("byte limit"));
    }
}
