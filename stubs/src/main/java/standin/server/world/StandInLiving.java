/*
 * Stand-in for a Minecraft server: living entities (health and damage through the damage and
 * death events, equipment, the scale and step height attributes) and the kinds of them the world
 * makes: the mobs and the armour stand.
 */
package standin.server.world;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInServer;

/** A living entity of the stand-in world. */
public abstract class StandInLiving extends StandInEntity implements LivingEntity {
    private final Map<Attribute, Value> attributes = new LinkedHashMap<>();
    private double health;
    private EntityEquipment equipment = new Equipment();
    private boolean invisible;
    private boolean collidable = true;
    private boolean removeWhenFarAway;
    private boolean canPickupItems;
    private float bodyYaw;
    private Player killer;

    StandInLiving(StandInWorld world, Location at, UUID uuid, double maxHealth, double stepHeight) {
        super(world, at, uuid);
        attributes.put(Attribute.MAX_HEALTH, new Value(Attribute.MAX_HEALTH, maxHealth));
        attributes.put(Attribute.SCALE, new Value(Attribute.SCALE, 1.0));
        attributes.put(Attribute.STEP_HEIGHT, new Value(Attribute.STEP_HEIGHT, stepHeight));
        health = maxHealth;
        bodyYaw = yaw;
    }

    /** What it drops on death. */
    List<ItemStack> drops() {
        // Mobs drop nothing here, whereas on a real server zombies and pigs drop loot such as
        // rotten flesh and porkchops.
        return List.of();
    }

    int experience() {
        return 0;
    }

    /** Whether an attack of this cause passes by it untouched (invulnerable, or a marker). */
    boolean ignores(DamageCause cause) {
        return isInvulnerable() && cause != DamageCause.KILL && cause != DamageCause.VOID;
    }

    /** Whether its damage event comes already cancelled. */
    boolean startsCancelled() {
        return false;
    }

    void setEquipment(EntityEquipment equipment) {
        this.equipment = equipment;
    }

    double scale() {
        return attributes.get(Attribute.SCALE).getValue();
    }

    @Override
    public double getHeight() {
        return baseHeight() * scale();
    }

    @Override
    public double getWidth() {
        return baseWidth() * scale();
    }

    @Override
    boolean pickable() {
        return true;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Only max health, scale and step height are present, so any other attribute gives null. A
        // real living entity also carries others, such as armour and movement speed.
        return attributes.get(attribute);
    }

    @Override
    public void damage(double amount) {
        hurt(amount, null, DamageCause.CUSTOM);
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(amount, source, source instanceof LivingEntity ? DamageCause.ENTITY_ATTACK : DamageCause.CUSTOM);
    }

    /**
     * Damage as the server deals it: nothing on an entity that ignores it, else the damage event
     * (by an entity when there is a source); unless cancelled, the health drops, and at 0 it dies.
     */
    void hurt(double amount, Entity source, DamageCause cause) {
        if (!isValid()) {
            return;
        }
        if (ignores(cause)) {
            StandInServer.print("[world] " + WorldHost.kind(this) + " #" + id + " takes no damage (" + cause + ")");
            return;
        }
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(source, this, cause, amount);
        event.setCancelled(startsCancelled());
        call(event);
        if (event.isCancelled() || !isValid()) {
            StandInServer.print("[world] damage to " + WorldHost.kind(this) + " #" + id + " was cancelled");
            return;
        }
        if (source instanceof Player p) {
            killer = p;
        }
        // The final damage comes off health as it is. A real server first reduces it by armour and
        // effects.
        double left = Math.max(0, health - event.getFinalDamage());
        StandInServer.print("[world] " + WorldHost.kind(this) + " #" + id + " took "
                + WorldHost.fmt(event.getFinalDamage()) + " damage (" + cause + "), health " + WorldHost.fmt(left));
        setHealth(left);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        double max = attributes.get(Attribute.MAX_HEALTH).getValue();
        if (health < 0 || health > max) {
            throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + max);
        }
        boolean alive = isValid();
        this.health = health;
        if (health == 0 && alive) {
            die();
        }
    }

    /** Death: the death event (drops and experience may change), the drops fall, the body goes. */
    void die() {
        List<ItemStack> drops = new ArrayList<>(drops());
        EntityDeathEvent event = new EntityDeathEvent(this, drops, experience());
        call(event);
        Location at = getLocation();
        for (ItemStack drop : drops) {
            // The experience from the death event is only printed and no orbs are spawned, while a
            // real server drops them.
            world.dropItemNaturally(at, drop);
        }
        StandInServer.print("[world] " + WorldHost.kind(this) + " #" + id + " died"
                + (drops.isEmpty() ? "" : ", dropping " + drops.stream().map(WorldHost::item).toList())
                + (event.getDroppedExp() > 0 ? ", " + event.getDroppedExp() + " experience" : ""));
        remove();
    }

    @Override
    public boolean isDead() {
        return super.isDead() || health <= 0;
    }

    @Override
    public EntityEquipment getEquipment() {
        return equipment;
    }

    @Override
    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setCollidable(boolean collidable) {
        this.collidable = collidable;
    }

    @Override
    public boolean isCollidable() {
        return collidable;
    }

    @Override
    public double getEyeHeight() {
        return getHeight() * 0.85;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, getEyeHeight(), 0);
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public void setRemoveWhenFarAway(boolean remove) {
        removeWhenFarAway = remove;
    }

    @Override
    public boolean getRemoveWhenFarAway() {
        return removeWhenFarAway;
    }

    @Override
    public void setCanPickupItems(boolean pickup) {
        canPickupItems = pickup;
    }

    @Override
    public boolean getCanPickupItems() {
        return canPickupItems;
    }

    @Override
    public float getBodyYaw() {
        return bodyYaw;
    }

    @Override
    public void setBodyYaw(float yaw) {
        bodyYaw = normalYaw(yaw);
    }

    @Override
    public void setRotation(float yaw, float pitch) {
        super.setRotation(yaw, pitch);
        bodyYaw = this.yaw;
    }

    @Override
    public boolean teleport(Location to) {
        boolean moved = super.teleport(to);
        if (moved) {
            bodyYaw = yaw;
        }
        return moved;
    }

    @Override
    String describe() {
        StringBuilder b = new StringBuilder("health ").append(WorldHost.fmt(health));
        if (scale() != 1) {
            b.append(" scale ").append(WorldHost.fmt(scale()));
        }
        if (bodyYaw != yaw) {
            b.append(" body-yaw ").append(WorldHost.fmt(bodyYaw));
        }
        if (invisible) {
            b.append(" invisible");
        }
        return b.toString();
    }

    /** One attribute's value on this entity. */
    static final class Value implements AttributeInstance {
        private final Attribute attribute;
        private double base;

        Value(Attribute attribute, double base) {
            this.attribute = attribute;
            this.base = base;
        }

        @Override
        public Attribute getAttribute() {
            return attribute;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        @Override
        public double getValue() {
            // Gives the base value alone, with no modifiers applied. In Bukkit the value includes
            // every modifier on the attribute.
            return base;
        }
    }

    /** What an entity holds and wears. */
    static class Equipment implements EntityEquipment {
        private final ItemStack[] slots = new ItemStack[EquipmentSlot.values().length];

        @Override
        public ItemStack getItem(EquipmentSlot slot) {
            ItemStack item = slots[slot.ordinal()];
            return item == null ? new ItemStack(Material.AIR) : item;
        }

        @Override
        public void setItem(EquipmentSlot slot, ItemStack item) {
            slots[slot.ordinal()] = item == null || item.getType().isAir() ? null : item.clone();
        }

        @Override
        public void clear() {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                setItem(slot, null);
            }
        }
    }

    /** A creature with a mind, which grows up. */
    abstract static class MobEntity extends StandInLiving implements org.bukkit.entity.Ageable {
        private final EntityType type;
        private final double height;
        private final double width;
        private boolean aware = true;
        private boolean adult = true;

        MobEntity(StandInWorld world, Location at, EntityType type, double maxHealth, double stepHeight,
                  double height, double width) {
            super(world, at, null, maxHealth, stepHeight);
            this.type = type;
            this.height = height;
            this.width = width;
            setRemoveWhenFarAway(true);
        }

        @Override
        public EntityType getType() {
            return type;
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
        public void setAware(boolean aware) {
            this.aware = aware;
        }

        @Override
        public boolean isAware() {
            return aware;
        }

        @Override
        public void setAdult() {
            adult = true;
        }

        @Override
        public void setBaby() {
            adult = false;
        }

        @Override
        public boolean isAdult() {
            return adult;
        }

        @Override
        double scale() {
            return super.scale() * (adult ? 1 : 0.5);
        }

        @Override
        int experience() {
            // This is a fixed 5 for any adult, whatever its type and whoever killed it. On a real
            // server the amount depends on the type, and experience drops only when a player took
            // part in the kill.
            return adult ? 5 : 0;
        }

        @Override
        String describe() {
            return super.describe() + (aware ? "" : " unaware") + (adult ? "" : " baby");
        }
    }

    static final class ZombieEntity extends MobEntity implements Zombie {
        ZombieEntity(StandInWorld world, Location at) {
            super(world, at, EntityType.ZOMBIE, 20, 0.6, 1.95, 0.6);
        }
    }

    static final class PigEntity extends MobEntity implements Pig {
        PigEntity(StandInWorld world, Location at) {
            super(world, at, EntityType.PIG, 10, 0.6, 0.9, 0.9);
        }
    }

    static final class HorseEntity extends MobEntity implements Horse {
        HorseEntity(StandInWorld world, Location at) {
            super(world, at, EntityType.HORSE, 22, 1.0, 1.6, 1.3965);
        }
    }

    /** An armour stand: a marker has no size and cannot be hit. */
    static final class ArmorStandEntity extends StandInLiving implements ArmorStand {
        private boolean marker;
        private boolean basePlate = true;
        private boolean arms;
        private final Map<EquipmentSlot, Set<LockType>> locks = new LinkedHashMap<>();

        ArmorStandEntity(StandInWorld world, Location at) {
            super(world, at, null, 20, 0.6);
        }

        @Override
        public EntityType getType() {
            return EntityType.ARMOR_STAND;
        }

        @Override
        double baseHeight() {
            return marker ? 0 : 1.975;
        }

        @Override
        double baseWidth() {
            return marker ? 0 : 0.5;
        }

        @Override
        boolean pickable() {
            return !marker;
        }

        @Override
        boolean ignores(DamageCause cause) {
            return super.ignores(cause) || marker && cause != DamageCause.KILL;
        }

        /** As in CraftBukkit, damage to an invisible stand is offered to plugins cancelled. */
        @Override
        boolean startsCancelled() {
            return isInvisible();
        }

        @Override
        List<ItemStack> drops() {
            return List.of(new ItemStack(Material.ARMOR_STAND));
        }

        @Override
        public void setMarker(boolean marker) {
            this.marker = marker;
        }

        @Override
        public boolean isMarker() {
            return marker;
        }

        @Override
        public void setBasePlate(boolean basePlate) {
            this.basePlate = basePlate;
        }

        @Override
        public boolean hasBasePlate() {
            return basePlate;
        }

        @Override
        public void setArms(boolean arms) {
            this.arms = arms;
        }

        @Override
        public boolean hasArms() {
            return arms;
        }

        @Override
        public void addEquipmentLock(EquipmentSlot slot, LockType lockType) {
            locks.computeIfAbsent(slot, s -> EnumSet.noneOf(LockType.class)).add(lockType);
        }

        @Override
        public boolean hasEquipmentLock(EquipmentSlot slot, LockType lockType) {
            return locks.getOrDefault(slot, Set.of()).contains(lockType);
        }

        @Override
        String describe() {
            return super.describe() + (marker ? " marker" : "") + (basePlate ? "" : " no-base-plate")
                    + (arms ? " arms" : "") + (locks.isEmpty() ? "" : " locked " + locks.keySet());
        }
    }
}
