package cn.alnetec.reColorfulMap.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** Scaling, centring and thumbnails for map images. */
public final class ImageUtils {
    private static final int THUMB_SIZE = 128;

    private ImageUtils() {}

    /** Scales to floor(width x scale) by floor(height x scale). */
    public static BufferedImage resize(BufferedImage image, float scale) {
        return draw(image, (int) Math.floor(image.getWidth() * (double) scale),
                (int) Math.floor(image.getHeight() * (double) scale));
    }

    /** Places the image in the middle of a transparent canvas of the given size. */
    public static BufferedImage center(BufferedImage image, int width, int height) {
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = canvas.createGraphics();
        try {
            graphics.drawImage(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2, null);
        } finally {
            graphics.dispose();
        }
        return canvas;
    }

    /** Fits the image inside 128 x 128, keeping its aspect ratio; each side is at least 1 pixel. */
    public static BufferedImage thumb(BufferedImage image) {
        double scale = Math.min((double) THUMB_SIZE / image.getWidth(), (double) THUMB_SIZE / image.getHeight());
        return draw(image, Math.max(1, Math.min(THUMB_SIZE, (int) Math.round(image.getWidth() * scale))),
                Math.max(1, Math.min(THUMB_SIZE, (int) Math.round(image.getHeight() * scale))));
    }

    private static BufferedImage draw(BufferedImage image, int width, int height) {
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(image, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return result;
    }
}
