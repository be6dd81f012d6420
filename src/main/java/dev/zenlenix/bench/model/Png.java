/*
 * Decodes PNG bytes into packed ARGB pixels for the texture checks. The JDK's image reader does
 * the decoding; bytes it cannot read give null.
 */
package dev.zenlenix.bench.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Png {

    private Png() {
    }

    /** A decoded image; {@link #at} is packed ARGB with alpha in the top byte. */
    public static final class Image {
        private final int width;
        private final int height;
        private final int[] argb;

        Image(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int at(int x, int y) {
            return argb[y * width + x];
        }
    }

    /** The image, or null when the bytes are not a PNG the JDK can decode. */
    public static Image read(byte[] bytes) {
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                return null;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            return new Image(w, h, img.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
