/*
 * Immutable texture: a name, PNG bytes, a UV size and a double-sided flag. The byte array is
 * cloned in and out, so holders cannot change the image.
 */
package dev.zenlenix.bench.model;

/**
 * One texture: PNG bytes, UV size and whether it is double-sided.
 */
public record Texture(String name, byte[] png, int uvWidth, int uvHeight, boolean doubleSided) {

    public Texture {
        png = png.clone();
    }

    /**
     * Defaults to single-sided.
     */
    public Texture(String name, byte[] png, int uvWidth, int uvHeight) {
        this(name, png, uvWidth, uvHeight, false);
    }

    public Texture(String name, byte[] png) {
        // A UV size of 0 by 0, single-sided.
        this(name, png, 0, 0);
    }

    @Override
    public byte[] png() {
        return png.clone();
    }
}
