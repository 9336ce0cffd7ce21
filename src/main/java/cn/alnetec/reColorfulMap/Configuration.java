package cn.alnetec.reColorfulMap;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/** Settings read from config.yml; each load replaces the whole snapshot at once. */
public final class Configuration {
    private Configuration() {}

    /** Limits for one image download; redirects may be zero, every other value must be positive. */
    public record DownloadSettings(long maxBytes, long maxPixels, int connectTimeoutMillis, int readTimeoutMillis,
                                   int totalTimeoutMillis, int maxRedirects) {}

    /** Worker threads and queued jobs of the generation executor. */
    public record GenerationSettings(int workers, int queueCapacity) {}

    public record EconomySettings(boolean enable, double costPerMap) {}

    public record Snapshot(int maxFrameX, int maxFrameY, List<String> addressWhiteList, DownloadSettings download,
                           GenerationSettings generation, EconomySettings economy) {}

    private static volatile Snapshot snapshot;

    /** Returns the settings as last loaded. */
    public static Snapshot snapshot() { return snapshot; }

    static void load(FileConfiguration config) {
        snapshot = new Snapshot(
                config.getInt("maxFrameX"),
                config.getInt("maxFrameY"),
                List.copyOf(config.getStringList("addressWhiteList")),
                new DownloadSettings(
                        config.getLong("download.maxBytes"),
                        config.getLong("download.maxPixels"),
                        config.getInt("download.connectTimeoutMillis"),
                        config.getInt("download.readTimeoutMillis"),
                        config.getInt("download.totalTimeoutMillis"),
                        config.getInt("download.maxRedirects")),
                new GenerationSettings(config.getInt("generation.workers"), config.getInt("generation.queueCapacity")),
                new EconomySettings(config.getBoolean("economy.enable"), config.getDouble("economy.costPerMap")));
    }
}
