/*
 * Downloads an image over HTTP into a temporary file while enforcing the limits in a
 * DownloadSettings record: a URL whitelist, a byte cap, a redirect count, a total deadline and an
 * idle read timeout. The client never follows redirects itself, so download walks each hop by hand
 * and checks every target against the whitelist again. Each hop streams its body through a
 * BoundedBody that writes into the same temporary file, and await polls the response future
 * against both clocks. On HTTP 200 the file passes to the caller as a Download; on any other
 * outcome it is deleted.
 */
package cn.alnetec.reColorfulMap.services.download;

import cn.alnetec.reColorfulMap.Configuration;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class HttpImageDownloader {
    /**
     * Access-ordered map used as a small LRU cache of clients keyed by connect timeout; client
     * evicts the least recently used entry once four are held.
     */
    private static final Map<Integer, HttpClient> CLIENTS = new LinkedHashMap<>(4, 0.75F, true);

    private HttpImageDownloader() {
    }

    /**
     * Owns the downloaded temporary file; closing it deletes the file, so callers should hold it
     * in try-with-resources.
     */
    public record Download(Path path) implements AutoCloseable {
        @Override
        public void close() throws IOException {
            Files.deleteIfExists(path);
        }
    }

    public static Download download(URI original, UrlWhitelist whitelist, Configuration.DownloadSettings limits)
            throws IOException {
        // Passing null places the temporary file in the platform's default temporary directory.
        return download(original, whitelist, limits, null);
    }

    static Download download(URI original, UrlWhitelist whitelist, Configuration.DownloadSettings limits,
                             Path temporaryDirectory) throws IOException {
        validateLimits(limits);
        checkInterrupted();
        // A single deadline covers every redirect hop, so time spent on earlier hops reduces what
        // later hops get.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(limits.totalTimeoutMillis());
        Path file = temporaryDirectory == null
                ? Files.createTempFile("recolorfulmap-download-", ".tmp")
                : Files.createTempFile(temporaryDirectory, "recolorfulmap-download-", ".tmp");
        // Set only just before a Download is returned, handing the file to the caller; otherwise
        // the outer finally deletes it.
        boolean transferred = false;
        try {
            URI current = original;
            HttpClient client = client(limits.connectTimeoutMillis());
            int redirects = 0;
            while (true) {
                checkInterrupted();
                try {
                    // Runs on every hop, so a redirect target must pass the same normalization and
                    // whitelist check as the original URL.
                    current = UrlWhitelist.normalize(current.toString());
                    if (!whitelist.allows(current)) {
                        throw new IOException("Image URL is not allowed: " + current);
                    }
                } catch (IllegalArgumentException exception) {
                    throw new IOException("Invalid image URL", exception);
                }
                // Throws once the total deadline has passed; otherwise the request timeout is
                // capped at the time left.
                long remaining = remaining(deadline);
                HttpRequest request = HttpRequest.newBuilder(current)
                        .timeout(Duration.ofNanos(remaining))
                        .header("User-Agent", "ReColorfulMap")
                        .GET()
                        .build();
                // Opening the channel truncates the shared file, so bytes left from an earlier
                // redirect hop are discarded.
                BoundedBody body = new BoundedBody(file, limits.maxBytes());
                CompletableFuture<HttpResponse<Path>> response = null;
                HttpResponse<Path> result;
                try {
                    response = client.sendAsync(request, info -> {
                        // Arriving headers restart the idle clock, which otherwise started when
                        // the BoundedBody was built, so the wait for headers is also bounded by
                        // the read timeout.
                        body.progress = System.nanoTime();
                        if (info.statusCode() != 200) {
                            // Non-200 bodies are never read: the status and headers are enough for
                            // redirect handling or the error.
                            return new IgnoredBody(file);
                        }
                        // A missing header gives -1 and skips this early check; the streaming
                        // limit in BoundedBody still applies.
                        long advertised = info.headers().firstValueAsLong("Content-Length").orElse(-1L);
                        if (advertised > limits.maxBytes()) {
                            // Failing the body before returning it means onSubscribe sees it
                            // closed and cancels, so the response future fails with this
                            // exception.
                            body.fail(new IOException(
                                    "Image download exceeds the byte limit of " + limits.maxBytes()));
                        }
                        return body;
                    });
                    result = await(response, body, deadline, limits.readTimeoutMillis());
                } finally {
                    if (response != null) {
                        // Stops any transfer still running after a timeout or failure; cancelling
                        // a future that has already completed has no effect.
                        response.cancel(true);
                    }
                    // After success the result is already complete and the channel already closed,
                    // so this only marks the body closed.
                    body.close();
                }
                int status = result.statusCode();
                if (status == 200) {
                    transferred = true;
                    return new Download(file);
                }
                // Only these five statuses are treated as redirects; everything else besides 200
                // is an error.
                if (status != 301 && status != 302 && status != 303 && status != 307 && status != 308) {
                    throw new IOException("Image server returned HTTP " + status);
                }
                // The check comes before following, so a limit of zero rejects the first redirect.
                if (redirects >= limits.maxRedirects()) {
                    throw new IOException(
                            "Image download exceeded the redirect limit of " + limits.maxRedirects());
                }
                String location = result.headers().firstValue("Location")
                        .orElseThrow(() -> new IOException("Image server redirect has no Location"));
                try {
                    current = current.resolve(location);
                    redirects++;
                } catch (IllegalArgumentException exception) {
                    throw new IOException("Image server returned an invalid redirect", exception);
                }
            }
        } finally {
            if (!transferred) {
                Files.deleteIfExists(file);
            }
        }
    }

    private static HttpResponse<Path> await(CompletableFuture<HttpResponse<Path>> response, BoundedBody body,
                                            long deadline, int readTimeoutMillis) throws IOException {
        long idleLimit = TimeUnit.MILLISECONDS.toNanos(readTimeoutMillis);
        try {
            while (true) {
                // Waits until whichever limit ends first; e.g. with a 5000 ms read timeout,
                // progress 2 s ago and 10 s of total time left, it waits 3 s.
                long wait = Math.min(remaining(deadline), idleLimit - (System.nanoTime() - body.progress));
                if (wait <= 0) {
                    throw new IOException("Image download timed out while waiting for data");
                }
                try {
                    // On timeout the loop recomputes the wait, so any progress recorded meanwhile
                    // extends the idle window.
                    return response.get(wait, TimeUnit.NANOSECONDS);
                } catch (TimeoutException ignored) {
                    // Retry with the current idle and total deadlines.
                }
            }
        } catch (InterruptedException exception) {
            // Future.get clears the interrupt flag when it throws, so it is set again for callers
            // before reporting cancellation.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Image download was cancelled");
        } catch (ExecutionException exception) {
            Throwable cause = exception.getCause();
            // Failures can arrive wrapped in layers of CompletionException; unwrapping lets an
            // IOException from BoundedBody reach the caller unchanged.
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof IOException io) {
                throw io;
            }
            throw new IOException("Image download failed", cause);
        }
    }

    private static long remaining(long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            throw new IOException("Image download exceeded its total timeout");
        }
        return remaining;
    }

    public static void checkInterrupted() throws InterruptedIOException {
        // Uses isInterrupted, which leaves the flag set, so later checks in the same thread fail
        // too.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Image generation was cancelled");
        }
    }

    private static void validateLimits(Configuration.DownloadSettings limits) {
        // maxPixels is validated here as well, although no code in this class reads it.
        if (limits.maxBytes() <= 0 || limits.maxPixels() <= 0 || limits.connectTimeoutMillis() <= 0
                || limits.readTimeoutMillis() <= 0 || limits.totalTimeoutMillis() <= 0
                || limits.maxRedirects() < 0) {
            throw new IllegalArgumentException("Image download limits must be positive (redirects may be zero)");
        }
    }

    /**
     * Synchronized because the shared cache is not thread-safe and get reorders entries in an
     * access-ordered map.
     */
    private static synchronized HttpClient client(int connectTimeoutMillis) {
        HttpClient client = CLIENTS.get(connectTimeoutMillis);
        if (client == null) {
            client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofMillis(connectTimeoutMillis))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            if (CLIENTS.size() == 4) {
                // The first key in access order is the least recently used client.
                CLIENTS.remove(CLIENTS.keySet().iterator().next());
            }
            CLIENTS.put(connectTimeoutMillis, client);
        }
        return client;
    }

    /**
     * Completes at once with the path and cancels its subscription, discarding the body of a
     * non-200 response.
     */
    private static final class IgnoredBody implements HttpResponse.BodySubscriber<Path> {
        private final CompletableFuture<Path> result;

        private IgnoredBody(Path path) {
            this.result = CompletableFuture.completedFuture(path);
        }

        @Override
        public CompletionStage<Path> getBody() {
            return result;
        }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            subscription.cancel();
        }

        @Override
        public void onNext(List<ByteBuffer> item) {
        }

        @Override
        public void onError(Throwable throwable) {
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Streams one response body into the file under a byte cap; its methods are synchronized so
     * client callbacks and close from the downloading thread never interleave.
     */
    private static final class BoundedBody implements HttpResponse.BodySubscriber<Path>, AutoCloseable {
        private final Path file;
        private final long limit;
        private final CompletableFuture<Path> result = new CompletableFuture<>();
        private FileChannel output;
        private Flow.Subscription subscription;
        private long count;
        private boolean closed;
        /**
         * Volatile because client threads write it while await reads it on the downloading thread.
         */
        private volatile long progress = System.nanoTime();

        private BoundedBody(Path file, long limit) throws IOException {
            this.file = file;
            this.limit = limit;
            this.output = FileChannel.open(file, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }

        @Override
        public CompletionStage<Path> getBody() {
            return result;
        }

        @Override
        public synchronized void onSubscribe(Flow.Subscription subscription) {
            // Rejects a second subscription, and one that arrives after the body was failed early,
            // as with an oversized Content-Length.
            if (closed || this.subscription != null || result.isDone()) {
                subscription.cancel();
                return;
            }
            this.subscription = subscription;
            subscription.request(1);
        }

        @Override
        public synchronized void onNext(List<ByteBuffer> buffers) {
            if (closed || result.isDone()) {
                return;
            }
            try {
                for (ByteBuffer buffer : buffers) {
                    int bytes = buffer.remaining();
                    // Compared against the room left rather than count + bytes, so the sum cannot
                    // overflow; e.g. limit 1000, count 900, a 200-byte buffer fails because 200 >
                    // 100.
                    if (bytes > limit - count) {
                        throw new IOException("Image download exceeds the byte limit of " + limit);
                    }
                    count += bytes;
                    // FileChannel.write may write only part of a buffer, so it repeats until the
                    // buffer is drained.
                    while (buffer.hasRemaining()) {
                        output.write(buffer);
                    }
                    if (bytes > 0) {
                        progress = System.nanoTime();
                    }
                }
                // Requests one batch at a time, only after the previous batch is written, so data
                // cannot pile up in memory ahead of the file.
                subscription.request(1);
            } catch (IOException exception) {
                fail(exception);
            }
        }

        @Override
        public synchronized void onError(Throwable throwable) {
            fail(throwable);
        }

        @Override
        public synchronized void onComplete() {
            if (closed || result.isDone()) {
                return;
            }
            try {
                // The channel is closed before the result completes, so the file is fully written
                // by the time await returns it; clearing the field stops close from closing it
                // again.
                output.close();
                output = null;
                result.complete(file);
            } catch (IOException exception) {
                fail(exception);
            }
        }

        private synchronized void fail(Throwable throwable) {
            // The error is recorded before close runs, so getBody fails with this cause instead of
            // the generic closed message.
            result.completeExceptionally(throwable);
            close();
        }

        @Override
        public synchronized void close() {
            closed = true;
            // Has no effect if the result already completed, so a successful body keeps its path.
            result.completeExceptionally(new IOException("Image download was closed"));
            if (subscription != null) {
                subscription.cancel();
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException exception) {
                    result.completeExceptionally(exception);
                }
                output = null;
            }
        }
    }
}
