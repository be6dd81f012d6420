/*
 * Stand-in for a Minecraft server: display entities (no physics; a transformation matrix, kept
 * whether set as a matrix or as a Transformation; interpolation, billboard, brightness, view range,
 * shadow, glow colour) and their two kinds, the item display and the text display.
 */
package standin.server.world;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A display entity of the stand-in world. */
public abstract class StandInDisplay extends StandInEntity implements Display {
    private final Matrix4f matrix = new Matrix4f();
    private int interpolationDelay;
    private int interpolationDuration;
    private int teleportDuration;
    private Color glowColor;
    private Brightness brightness;
    private float viewRange = 1f;
    private float shadowRadius;
    private float shadowStrength = 1f;
    private Billboard billboard = Billboard.FIXED;

    StandInDisplay(StandInWorld world, Location at) {
        super(world, at, null);
    }

    @Override
    double baseHeight() {
        return 0;
    }

    @Override
    double baseWidth() {
        return 0;
    }

    @Override
    boolean physics() {
        return false;
    }

    /** The transformation as one matrix: translation · left rotation · scale · right rotation. */
    @Override
    public void setTransformation(Transformation t) {
        matrix.identity().translate(t.getTranslation()).rotate(t.getLeftRotation()).scale(t.getScale())
                .rotate(t.getRightRotation());
    }

    @Override
    public void setTransformationMatrix(Matrix4f m) {
        matrix.set(m);
    }

    /** A copy of the matrix the display is drawn with. */
    public Matrix4f matrix() {
        return new Matrix4f(matrix);
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        interpolationDelay = ticks;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        interpolationDuration = ticks;
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setTeleportDuration(int ticks) {
        if (ticks < 0 || ticks > 59) {
            throw new IllegalArgumentException("duration must be between 0-59");
        }
        teleportDuration = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setGlowColorOverride(Color color) {
        glowColor = color;
    }

    @Override
    public Color getGlowColorOverride() {
        return glowColor;
    }

    @Override
    public void setBrightness(Brightness brightness) {
        this.brightness = brightness;
    }

    @Override
    public Brightness getBrightness() {
        return brightness;
    }

    @Override
    public void setViewRange(float range) {
        viewRange = range;
    }

    @Override
    public float getViewRange() {
        return viewRange;
    }

    @Override
    public void setShadowRadius(float radius) {
        shadowRadius = radius;
    }

    @Override
    public float getShadowRadius() {
        return shadowRadius;
    }

    @Override
    public void setShadowStrength(float strength) {
        shadowStrength = strength;
    }

    @Override
    public float getShadowStrength() {
        return shadowStrength;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    String describe() {
        Vector3f t = matrix.getTranslation(new Vector3f());
        Vector3f s = matrix.getScale(new Vector3f());
        Quaternionf r = matrix.getUnnormalizedRotation(new Quaternionf());
        StringBuilder b = new StringBuilder("translation ").append(vec(t.x, t.y, t.z)).append(" scale ")
                .append(vec(s.x, s.y, s.z)).append(" rotation ").append(vec(r.x, r.y, r.z)).append(',')
                .append(WorldHost.fmt(r.w));
        if (interpolationDuration != 0 || interpolationDelay != 0) {
            b.append(" interpolation ").append(interpolationDelay).append('+').append(interpolationDuration);
        }
        if (teleportDuration != 0) {
            b.append(" teleport-duration ").append(teleportDuration);
        }
        if (billboard != Billboard.FIXED) {
            b.append(" billboard ").append(billboard);
        }
        if (brightness != null) {
            b.append(" brightness ").append(brightness.getBlockLight()).append('/').append(brightness.getSkyLight());
        }
        if (viewRange != 1f) {
            b.append(" view-range ").append(WorldHost.fmt(viewRange));
        }
        if (shadowRadius != 0f) {
            b.append(" shadow ").append(WorldHost.fmt(shadowRadius)).append('/').append(WorldHost.fmt(shadowStrength));
        }
        if (glowColor != null) {
            b.append(String.format(" glow-colour #%06x", glowColor.asRGB()));
        }
        return b.toString();
    }

    private static String vec(double x, double y, double z) {
        return WorldHost.fmt(x) + "," + WorldHost.fmt(y) + "," + WorldHost.fmt(z);
    }

    /** A display showing an item. */
    static final class ItemDisplayEntity extends StandInDisplay implements ItemDisplay {
        private ItemStack item = new ItemStack(Material.AIR);
        private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

        ItemDisplayEntity(StandInWorld world, Location at) {
            super(world, at);
        }

        @Override
        public EntityType getType() {
            return EntityType.ITEM_DISPLAY;
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? new ItemStack(Material.AIR) : item.clone();
        }

        @Override
        public ItemStack getItemStack() {
            return item.clone();
        }

        @Override
        public void setItemDisplayTransform(ItemDisplayTransform transform) {
            this.transform = transform;
        }

        @Override
        public ItemDisplayTransform getItemDisplayTransform() {
            return transform;
        }

        @Override
        String describe() {
            return "item " + WorldHost.item(item) + " (" + transform + ") " + super.describe();
        }
    }

    /** A display showing text. */
    static final class TextDisplayEntity extends StandInDisplay implements TextDisplay {
        private String text;

        TextDisplayEntity(StandInWorld world, Location at) {
            super(world, at);
        }

        @Override
        public EntityType getType() {
            return EntityType.TEXT_DISPLAY;
        }

        @Override
        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        String describe() {
            return "text \"" + text + "\" " + super.describe();
        }
    }
}
