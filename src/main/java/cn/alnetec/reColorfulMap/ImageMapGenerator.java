/*
 * Turns an image URL into stored map artwork. It checks the scale, compiles the whitelist and
 * normalizes the URL, and downloads only a permitted URI through HttpImageDownloader. decode reads
 * the header dimensions and rejects images over the pixel or tile-grid limits before decoding the
 * pixels. generate then derives the tile grid from the scaled size, resizes, centers the result on
 * the grid canvas, builds a thumbnail from the original, and hands all three images to the
 * storage. Interruption checks sit between the stages, and a progress listener aborts the decode
 * when the thread is interrupted.
 */
package cn.alnetec.reColorfulMap;

import cn.alnetec.reColorfulMap.services.download.HttpImageDownloader;
import cn.alnetec.reColorfulMap.services.download.UrlWhitelist;
import cn.alnetec.reColorfulMap.storage.MapStorage;
import cn.alnetec.reColorfulMap.utils.ImageUtils;
import cn.alnetec.reColorfulMap.utils.SafeMessageFormat;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.stream.FileImageInputStream;

/**
 * Downloads an image from a whitelisted URL, scales and centers it onto a grid of
 * 128-pixel map tiles, then stores the original, the display image and a thumbnail.
 */
public final class ImageMapGenerator {
    private static final Logger LOGGER = Logger.getLogger("ReColorfulMap");

    private ImageMapGenerator() {
    }

    /**
     * Delegates to the full overload with a fixed default set of download limits.
     */
    public static MapStorage.Artwork generate(MapStorage storage,
                                          String url,
                                          float scale,
                                          int maxColumns,
                                          int maxRows,
                                          List<String> whitelist) throws IOException {
        return generate(storage, url, scale, maxColumns, maxRows, whitelist,
                new Configuration.DownloadSettings(32L * 1024 * 1024, 16_000_000L, 10_000, 15_000, 60_000, 5));
    }

    public static MapStorage.Artwork generate(MapStorage storage,
                                          String url,
                                          float scale,
                                          int maxColumns,
                                          int maxRows,
                                          List<String> whitelist,
                                          Configuration.DownloadSettings limits) throws IOException {
        HttpImageDownloader.checkInterrupted();
        // Float.isFinite rejects NaN and both infinities; zero and negative values are rejected as
        // well.
        if (!Float.isFinite(scale) || scale <= 0)
            throw new IOException(Language.toMapCommand.scaleMustBeNumber);
        final UrlWhitelist policy;
        final URI uri;
        // A malformed whitelist entry or URL surfaces as an IOException, like every other failure
        // here.
        try {
            policy = UrlWhitelist.compile(whitelist);
            uri = UrlWhitelist.normalize(url);
        } catch (IllegalArgumentException e) {
            throw new IOException(Language.imageMapItem.readImageFailed, e);
        }
        // The normalized URI is checked, while the message shows the URL as given.
        if (!policy.allows(uri)) {
            throw new IOException(SafeMessageFormat.format(LOGGER, Language.imageMapItem.urlNotAllowed, url));
        }

        BufferedImage original;
        // The downloaded file is only needed while decoding; closing the download releases it
        // before the image is scaled.
        try (HttpImageDownloader.Download download = HttpImageDownloader.download(uri, policy, limits)) {
            original = decode(download.path(), scale, maxColumns, maxRows, limits.maxPixels());
        }

        HttpImageDownloader.checkInterrupted();
        // Uses the same floor as decode, so the grid matches the size limit already checked. For
        // example, width 300 at scale 1.5 gives 450 px, 450 / 128 = 3.52, rounded up to 4 columns,
        // which is a 512 px canvas.
        int columns = (int) Math.ceil(Math.floor(original.getWidth() * (double) scale) / 128.0);
        int rows = (int) Math.ceil(Math.floor(original.getHeight() * (double) scale) / 128.0);
        BufferedImage resized = scale == 1.0F ? original : ImageUtils.resize(original, scale);
        HttpImageDownloader.checkInterrupted();
        BufferedImage centered = ImageUtils.center(resized, columns * 128, rows * 128);
        // The thumbnail comes from the unscaled original.
        BufferedImage thumbnail = ImageUtils.thumb(original);
        HttpImageDownloader.checkInterrupted();
        return storage.create(original, centered, thumbnail);
    }

    private static BufferedImage decode(Path file, float scale, int maxColumns, int maxRows, long maxPixels) throws IOException {
        HttpImageDownloader.checkInterrupted();
        // Only the header is read at first, so oversized images are refused before pixel memory is
        // allocated.
        try (FileImageInputStream input = new FileImageInputStream(file.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException(Language.imageMapItem.readImageFailed);
            ImageReader reader = readers.next();
            try {
                // Seek-forward-only mode is set and metadata is ignored.
                reader.setInput(input, true, true);
                int sourceWidth = reader.getWidth(0);
                int sourceHeight = reader.getHeight(0);
                // The product is taken in long: 50000 × 50000 = 2.5e9 would overflow an int.
                if (sourceWidth <= 0 || sourceHeight <= 0 || (long) sourceWidth * sourceHeight > maxPixels) {
                    throw new IOException("Original image exceeds the pixel limit of " + maxPixels);
                }
                double width = Math.floor(sourceWidth * (double) scale);
                double height = Math.floor(sourceHeight * (double) scale);
                // For example, 10 px at scale 0.05 floors to 0 and is rejected.
                if (width < 1 || height < 1)
                    throw new IOException(Language.toMapCommand.scaleMustBeNumber);
                // With maxColumns 4 the scaled width may be at most 512 px, so 513 is refused.
                // Non-positive grid limits refuse every image.
                if (maxColumns <= 0 || maxRows <= 0
                        || width > (long) maxColumns * 128
                        || height > (long) maxRows * 128
                        || width > 2.14748352E9
                        || height > 2.14748352E9) {
                    throw new IOException(SafeMessageFormat.format(LOGGER,
                            Language.imageMapItem.imageSizeNotAllowed,
                            (long) maxColumns * 128,
                            (long) maxRows * 128));
                }
                HttpImageDownloader.checkInterrupted();
                reader.addIIOReadProgressListener(new InterruptibleDecode());
                BufferedImage decoded = reader.read(0);
                HttpImageDownloader.checkInterrupted();
                // generate sizes the grid from the decoded image, so it has to match the header
                // dimensions the limits were checked against.
                if (decoded == null || decoded.getWidth() != sourceWidth || decoded.getHeight() != sourceHeight) {
                    throw new IOException(Language.imageMapItem.readImageFailed);
                }
                return decoded;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Only imageProgress acts. isInterrupted leaves the flag set, so the check after reader.read
     * still sees it.
     */
    private static final class InterruptibleDecode implements IIOReadProgressListener {
        @Override public void imageProgress(ImageReader reader, float percentageDone) {
            if (Thread.currentThread().isInterrupted()) reader.abort();
        }
        @Override public void sequenceStarted(ImageReader source, int minIndex) {}
        @Override public void sequenceComplete(ImageReader source) {}
        @Override public void imageStarted(ImageReader source, int imageIndex) {}
        @Override public void imageComplete(ImageReader source) {}
        @Override public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {}
        @Override public void thumbnailProgress(ImageReader source, float percentageDone) {}
        @Override public void thumbnailComplete(ImageReader source) {}
        @Override public void readAborted(ImageReader source) {}
    }
}
