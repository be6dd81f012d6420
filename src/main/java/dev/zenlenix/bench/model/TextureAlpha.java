/*
 * Answers whether a UV rect on a model texture covers only fully transparent or only fully opaque
 * texels. clear and opaque share all, which turns the rect into a texel band per axis with span
 * and checks the top eight bits of every texel. image decodes each texture's PNG on first use and
 * caches the result by texture index, a null result included.
 */
package dev.zenlenix.bench.model;

import java.util.List;

/**
 * A model's texture transparency, read from the PNGs the model embeds. Each texture is
 * decoded lazily, at most once.
 */
public final class TextureAlpha {

    private final List<Texture> textures;
    private final double resW;
    private final double resH;
    private final Png.Image[] images;
    private final boolean[] tried;

    private TextureAlpha(Model m) {
        this.textures = m.textures();
        // Clamped to at least 1, so a texture with no UV size of its own never divides by zero.
        this.resW = Math.max(1, m.resolutionWidth());
        this.resH = Math.max(1, m.resolutionHeight());
        this.images = new Png.Image[textures.size()];
        this.tried = new boolean[textures.size()];
    }

    public static TextureAlpha of(Model m) { return new TextureAlpha(m); }

    /**
     * True only when the UV rect reads exclusively fully-transparent texels of its model
     * texture; false when the texture cannot be read or the rect leaves the image.
     */
    public boolean clear(int texture, double[] uv)  { return all(texture, uv, 0); }

    /** True only when the UV rect reads exclusively fully-opaque texels. */
    public boolean opaque(int texture, double[] uv) { return all(texture, uv, 255); }

    private boolean all(int texture, double[] uv, int alpha) {
        Png.Image img = image(texture);
        if (img == null) return false;
        Texture t = textures.get(texture);
        // The texture's own UV size wins, and the model resolution is the fallback. A 32-texel
        // image on a 64-unit UV width gives a scale of 0.5 texels per unit.
        double uvW = t.uvWidth() > 0 ? t.uvWidth() : resW;
        double uvH = t.uvHeight() > 0 ? t.uvHeight() : resH;
        int[] xs = span(uv[0], uv[2], img.width() / uvW);
        int[] ys = span(uv[1], uv[3], img.height() / uvH);
        // A band that runs past the image edge answers false rather than reading outside the
        // image.
        if (xs == null || ys == null || xs[1] > img.width() || ys[1] > img.height()) return false;
        for (int y = ys[0]; y < ys[1]; y += 1) {
            for (int x = xs[0]; x < xs[1]; x += 1) {
                if (img.at(x, y) >>> 24 != alpha) return false;
            }
        }
        return true;
    }

    /** The texel band a UV edge pair covers, tolerant of float rounding; a band that
     * rounds to nothing is widened to the texels around it. Null for NaN or negative edges. */
    private static int[] span(double start, double end, double scale) {
        double lo = Math.min(start, end) * scale;
        double hi = Math.max(start, end) * scale;
        if (Double.isNaN(lo) || Double.isNaN(hi) || lo < -1e-6) return null;
        // The 1e-6 nudges keep an edge that lands a hair off a texel boundary from claiming a
        // neighbour: start 2 and end 4 at scale 0.5 give lo 1 and hi 2, so the band is [1, 2).
        // Equal edges 3 and 3 at scale 1 give from = to = 3, so the band widens to [2, 4).
        int from = (int) Math.floor(lo + 1e-6);
        int to = (int) Math.ceil(hi - 1e-6);
        if (to <= from) {
            from = Math.max(0, (int) Math.ceil(lo - 1e-6) - 1);
            to = (int) Math.floor(hi + 1e-6) + 1;
        }
        return new int[]{from, to};
    }

    private Png.Image image(int index) {
        if (index < 0 || index >= images.length) return null;
        if (!tried[index]) {
            tried[index] = true;
            images[index] = Png.read(textures.get(index).png());
        }
        return images[index];
    }
}
