/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

/** A display entity: drawn with a transformation, no physics. */
public interface Display extends Entity {
    /**
     * Unlike Bukkit's Display, which also has getTransformation, this stub offers no getter, so a
     * transformation or matrix set through it cannot be read back through this interface.
     */
    void setTransformation(Transformation transformation);

    void setTransformationMatrix(Matrix4f matrix);

    void setInterpolationDelay(int ticks);

    int getInterpolationDelay();

    void setInterpolationDuration(int ticks);

    int getInterpolationDuration();

    void setTeleportDuration(int ticks);

    int getTeleportDuration();

    void setGlowColorOverride(Color color);

    Color getGlowColorOverride();

    void setBrightness(Brightness brightness);

    Brightness getBrightness();

    void setViewRange(float range);

    float getViewRange();

    void setShadowRadius(float radius);

    float getShadowRadius();

    void setShadowStrength(float strength);

    float getShadowStrength();

    void setBillboard(Billboard billboard);

    Billboard getBillboard();

    /** How the display turns to face the viewer. */
    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** A fixed light level for a display. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be 0 to 15: " + blockLight + ", " + skyLight);
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() {
            return blockLight;
        }

        public int getSkyLight() {
            return skyLight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Brightness b && b.blockLight == blockLight && b.skyLight == skyLight;
        }

        @Override
        public int hashCode() {
            return blockLight * 16 + skyLight;
        }

        @Override
        public String toString() {
            return "Brightness{blockLight=" + blockLight + ", skyLight=" + skyLight + "}";
        }
    }
}
