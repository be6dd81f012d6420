/*
 * Stand-in for a Minecraft server: an entity with its state kept for real (place, facing, riders,
 * velocity and gravity down to the flat ground, persistent data and flags), plus the two plain
 * kinds, the interaction box and the dropped item.
 */
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity of the stand-in world. */
public abstract class StandInEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();

    final int id = IDS.incrementAndGet();
    private final UUID uuid;
    final StandInWorld world;
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
    private Vector velocity = new Vector();
    private boolean gravity = true;
    private float fallDistance;
    private final List<StandInEntity> passengers = new ArrayList<>();
    private StandInEntity vehicle;
    /** In the world (after the spawn initializer ran) and not yet removed. */
    boolean added;
    boolean removed;
    private boolean persistent = true;
    private boolean visibleByDefault = true;
    private final DataContainer data = new DataContainer();
    private boolean glowing;
    private boolean silent;
    private boolean invulnerable;
    private String customName;

    StandInEntity(StandInWorld world, Location at, UUID uuid) {
        this.world = world;
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = normalYaw(at.getYaw());
        pitch = normalPitch(at.getPitch());
    }

    /** Height and width before any scale. */
    abstract double baseHeight();

    abstract double baseWidth();

    /** Whether the world moves it each tick by its velocity and gravity. */
    boolean physics() {
        return true;
    }

    /** Whether a player's click can land on it. */
    boolean pickable() {
        return false;
    }

    /** Extra state shown by the {@code entities} verb. */
    String describe() {
        return "";
    }

    static void call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
    }

    static float normalYaw(float yaw) {
        yaw %= 360f;
        if (yaw >= 180f) {
            yaw -= 360f;
        } else if (yaw < -180f) {
            yaw += 360f;
        }
        return yaw;
    }

    static float normalPitch(float pitch) {
        return Math.max(-90f, Math.min(90f, pitch));
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public boolean teleport(Location to) {
        if (removed || !passengers.isEmpty()) {
            return false;
        }
        if (to.getWorld() != null && to.getWorld() != world) {
            // Bukkit moves an entity to another world on teleport; this stub throws instead.
            throw new IllegalArgumentException("The stand-in has one world");
        }
        leaveVehicle();
        moveTo(to.getX(), to.getY(), to.getZ());
        yaw = normalYaw(to.getYaw());
        pitch = normalPitch(to.getPitch());
        fallDistance = 0f;
        return true;
    }

    /** Puts it there and carries its riders along. */
    void moveTo(double nx, double ny, double nz) {
        x = nx;
        y = ny;
        z = nz;
        for (StandInEntity p : passengers) {
            p.moveTo(x, y + getHeight(), z);
        }
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        this.yaw = normalYaw(yaw);
        this.pitch = normalPitch(pitch);
    }

    @Override
    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        if (passenger == this) {
            throw new IllegalArgumentException("Entity cannot ride itself.");
        }
        StandInEntity p = (StandInEntity) passenger;
        if (removed || p.removed || p.vehicle == this) {
            return false;
        }
        for (StandInEntity v = this; v != null; v = v.vehicle) {
            if (v == p) {
                return false;
            }
        }
        // No EntityMountEvent is fired here or EntityDismountEvent on leaving, unlike Bukkit,
        // where a plugin can cancel either and the mount or dismount then fails.
        p.leaveVehicle();
        p.vehicle = this;
        passengers.add(p);
        p.moveTo(x, y + getHeight(), z);
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        ((StandInEntity) passenger).vehicle = null;
        return true;
    }

    @Override
    public boolean eject() {
        if (passengers.isEmpty()) {
            return false;
        }
        for (Entity p : getPassengers()) {
            removePassenger(p);
        }
        return true;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public boolean isInsideVehicle() {
        return vehicle != null;
    }

    @Override
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        leaveVehicle();
        eject();
        world.forget(this);
    }

    @Override
    public boolean isValid() {
        return added && !isDead();
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        visibleByDefault = visible;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean hasGravity() {
        return gravity;
    }

    @Override
    public void setVelocity(Vector velocity) {
        // Any velocity is kept, even one with NaN or infinite parts; Bukkit checks that the vector
        // is finite and throws otherwise.
        this.velocity = velocity.clone();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setFallDistance(float distance) {
        fallDistance = distance;
    }

    @Override
    public float getFallDistance() {
        return fallDistance;
    }

    @Override
    public boolean isOnGround() {
        return vehicle == null && y <= StandInWorld.GROUND + 1e-6;
    }

    /**
     * One tick of movement: gravity pulls it down, it moves by its velocity and stops on the
     * ground, and the velocity fades by the air's (or the ground's) drag.
     */
    void tick() {
        // Every kind that moves uses the same numbers here: 0.08 gravity, 0.91 drag in the air and
        // 0.546 on the ground, over one flat ground at StandInWorld.GROUND. The vanilla server
        // gives a dropped item 0.04 gravity and 0.98 drag in the air, and stops entities on real
        // blocks.
        if (!physics() || vehicle != null || !isValid()) {
            return;
        }
        boolean ground = isOnGround();
        if (gravity && !ground) {
            velocity.setY(velocity.getY() - 0.08);
        }
        if (velocity.lengthSquared() == 0) {
            return;
        }
        double ny = y + velocity.getY();
        if (ny <= StandInWorld.GROUND) {
            ny = StandInWorld.GROUND;
            velocity.setY(0);
            fallDistance = 0f;
        } else if (velocity.getY() < 0) {
            fallDistance -= (float) velocity.getY();
        }
        moveTo(x + velocity.getX(), ny, z + velocity.getZ());
        double slip = isOnGround() ? 0.546 : 0.91;
        velocity = new Vector(fade(velocity.getX() * slip), fade(velocity.getY() * 0.98), fade(velocity.getZ() * slip));
    }

    private static double fade(double v) {
        return Math.abs(v) < 0.003 ? 0 : v;
    }

    @Override
    public double getHeight() {
        return baseHeight();
    }

    @Override
    public double getWidth() {
        return baseWidth();
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    @Override
    public boolean isSilent() {
        return silent;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    /** One line for the {@code entities} verb. */
    String line() {
        StringBuilder b = new StringBuilder("#").append(id).append(' ')
                .append(getType().name().toLowerCase(Locale.ROOT)).append(' ').append(uuid)
                .append(" at ").append(WorldHost.fmt(x)).append(' ').append(WorldHost.fmt(y)).append(' ')
                .append(WorldHost.fmt(z)).append(" yaw ").append(WorldHost.fmt(yaw))
                .append(" pitch ").append(WorldHost.fmt(pitch));
        if (vehicle != null) {
            b.append(" riding #").append(vehicle.id);
        }
        if (!passengers.isEmpty()) {
            b.append(" passengers ").append(passengers.stream().map(p -> "#" + p.id).toList());
        }
        if (velocity.lengthSquared() > 0) {
            b.append(" velocity ").append(WorldHost.fmt(velocity.getX())).append(',')
                    .append(WorldHost.fmt(velocity.getY())).append(',').append(WorldHost.fmt(velocity.getZ()));
        }
        if (!gravity) {
            b.append(" no-gravity");
        }
        if (glowing) {
            b.append(" glowing");
        }
        if (silent) {
            b.append(" silent");
        }
        if (invulnerable) {
            b.append(" invulnerable");
        }
        if (!visibleByDefault) {
            b.append(" hidden");
        }
        if (customName != null) {
            b.append(" name \"").append(customName).append('"');
        }
        if (!data.isEmpty()) {
            b.append(" data ").append(data);
        }
        String more = describe();
        return more.isEmpty() ? b.toString() : b.append(' ').append(more).toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{#" + id + " " + getType() + " " + uuid + "}";
    }

    /** An invisible box that players can click. */
    static final class InteractionEntity extends StandInEntity implements Interaction {
        private float width = 1f;
        private float height = 1f;

        InteractionEntity(StandInWorld world, Location at) {
            super(world, at, null);
        }

        @Override
        public EntityType getType() {
            return EntityType.INTERACTION;
        }

        @Override
        double baseHeight() {
            return height;
        }

        @Override
        double baseWidth() {
            return width;
        }

        @Override
        boolean physics() {
            return false;
        }

        @Override
        boolean pickable() {
            return true;
        }

        @Override
        public void setInteractionWidth(float width) {
            this.width = width;
        }

        @Override
        public float getInteractionWidth() {
            return width;
        }

        @Override
        public void setInteractionHeight(float height) {
            this.height = height;
        }

        @Override
        public float getInteractionHeight() {
            return height;
        }

        @Override
        String describe() {
            return "size " + WorldHost.fmt(width) + "x" + WorldHost.fmt(height);
        }
    }

    /** A dropped item. */
    static final class ItemEntity extends StandInEntity implements Item {
        private ItemStack stack = new ItemStack(Material.AIR);

        ItemEntity(StandInWorld world, Location at) {
            super(world, at, null);
        }

        @Override
        public EntityType getType() {
            return EntityType.ITEM;
        }

        @Override
        double baseHeight() {
            return 0.25;
        }

        @Override
        double baseWidth() {
            return 0.25;
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack == null ? new ItemStack(Material.AIR) : stack.clone();
        }

        @Override
        String describe() {
            return "item " + WorldHost.item(stack);
        }
    }
}
