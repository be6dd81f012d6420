/*
 * Keeps one model in a world in step with the living entity that carries it. The constructor
 * receives the already spawned part displays and rest pose, finds the head, nametag, seat and
 * hitbox bones once, and spawns one interaction per hitbox bone. track() is the movement half: it
 * waits for or takes up a body that went missing, applies driving keys, floating and following,
 * then moves the root display after the body and carries seats and hitboxes along. tick() is the
 * drawing half: it picks role animations, steps the animator into the shared pose map, eases scale
 * changes and sends new transformations only to bones that changed. Setters do not transform parts
 * themselves; they change yaw, scale or looks and raise dirty or instant, which the next tick()
 * turns into a full resend.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.bench.anim.ModelAnimator;
import dev.zenlenix.bench.anim.PlayMode;
import dev.zenlenix.bench.model.Animation;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.BoneRoles;
import dev.zenlenix.bench.model.Effect;
import dev.zenlenix.bench.model.Locator;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.pack.BuiltPack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One model placed in a world: a living body that carries it, display entities for its parts,
 * and an animator posing them.
 */
public final class ModelInstance {

    /**
     * Interpolation ticks moveTo uses when asked to glide; it goes into glide and is used up by
     * the next syncRoot.
     */
    private static final int SMOOTH_TICKS = 5;

    //interpolation ticks the root takes to catch up with a body that moved
    private static final int FOLLOW_TICKS = 3;

    //a body moved further than this (squared) has the root put there at once, not glided
    private static final double JUMP_SQUARED = 64.0;

    //ticks a body may be missing before the model is removed
    private static final int MISSING_TICKS = 3;

    //a death animation that will not end must not keep a model alive for ever
    private static final int MAX_DEATH_TICKS = 100;

    /**
     * Spawns and indexes the entities, maps roles to animation names, supplies test keys and
     * receives the queued dismount, drive and keyframe events.
     */
    private final ModelManager manager;
    private final Model model;
    /**
     * The model's rest box: its top gives the default seat and name height, and with the scale it
     * sizes the carrier and the root's interaction hitbox.
     */
    private final DisplayMath.Box rest;
    /**
     * Built over the model in the constructor; every step it takes replaces pose.
     */
    private final ModelAnimator animator;
    /**
     * How many game ticks one call to tick() covers: the animator advances interval / 20 seconds,
     * timed scaling advances by it, and it is the usual interpolation length.
     */
    private final int interval;
    /**
     * Copied on the way in and handed to every entity spawned for the model, so parts made later
     * have the same audience.
     */
    private final Set<UUID> viewers; //null: the whole server sees it

    /**
     * Fixed for life: a creature gets auto animation and gravity from the start, keeps its own
     * size in fitCarrier, and faces by its body yaw rather than its rotation.
     */
    private final boolean creature;
    /**
     * Never changes while carrier may be swapped: it is the handle id and how track and crossWorld
     * find the body again.
     */
    private final UUID carrierId;
    private LivingEntity carrier; //replaced by adopt() when the body comes back as a new entity
    private ModelManager.Parts parts; //replaced by respawn() when the carrier changes world
    /**
     * Bone uuid to its current matrix: the rest pose at first, then whatever animator.step
     * returns; hitboxes, seats, the name, held items and locators all read it.
     */
    private Map<String, Matrix4f> pose;
    /**
     * Where the model faces, in degrees; syncRoot takes it from the body, while setYaw and driving
     * write it and turn the body after it.
     */
    private float yaw;
    /**
     * The scale in use now; a timed change moves it from scaleFrom to scaleTo over scaleTicks,
     * with scaleElapsed counting the ticks done.
     */
    private float scale = 1f;
    private float scaleFrom = 1f;
    private float scaleTo = 1f;
    /**
     * Above 0 only while a timed change runs; tick() sets it back to 0 when the change completes.
     */
    private int scaleTicks;
    private int scaleElapsed;
    /**
     * Raised by changes that move every bone (yaw, scale, respawn); the next tick() resends all
     * bones and clears it.
     */
    private boolean dirty;
    /**
     * Asks the next tick() to send with no interpolation, unless that tick also steps an animation
     * or scales.
     */
    private boolean instant;
    /**
     * The animator's needsStep as read right after the last step; true keeps the next tick()
     * stepping.
     */
    private boolean stepPending;
    /**
     * Set once by remove(); every later track(), tick() and remove() returns at once.
     */
    private boolean removed;
    /**
     * The interpolation the next syncRoot moves the root with, set by moveTo; -1 lets syncRoot
     * choose by distance.
     */
    private int glide = -1;

    //where the root was last moved to
    private Location synced;
    /**
     * Consecutive track() calls that found no valid body; above MISSING_TICKS the model is
     * removed, and while it is above 0 isValid still holds.
     */
    private int missing;

    //ticks until a dying model vanishes: -1 while it is not dying, otherwise counted down to 0
    private int dying = -1;

    //what the body follows or rides
    private Entity followed;
    private double[] followOffset; //null: the target's own place
    /**
     * Whether the offset turns with the target and the body takes the target's yaw.
     */
    private boolean followTurns;
    /**
     * True only for a passenger mount made by mount(); followStep then only checks that the body
     * is still on the target.
     */
    private boolean mountedAsPassenger;

    //the carrier's passengers as last seen, to notice who got off
    private final Set<UUID> riders = new LinkedHashSet<>();

    //the bones hidden at the moment, by uuid: hiding a part swaps its item to air
    private final Set<String> hidden = new LinkedHashSet<>();

    //what the head looks at: an entity or a place, re-aimed every tick
    private Entity lookEntity;
    /**
     * A place to look at, cloned when set; used only when lookEntity is null.
     */
    private Location lookPlace;

    //the uuid of the bone called head
    private String headUuid;

    /**
     * Look state kept here so applyLooks and applyLook can put it on parts made later, such as
     * after respawn.
     */
    private boolean glowing;
    private Color glowColor;
    private Display.Brightness brightness;
    private Float viewRange;
    private Float shadow;
    private String nameText; //null: nothing hangs over it
    /**
     * The text display spawned for nameText; null when there is no name.
     */
    private TextDisplay nameDisplay;

    //whether role animations (idle, walk, hurt...) play on their own
    private boolean auto;

    //whether the body falls
    private boolean gravity;
    /**
     * Where the body stood at the last autoAnimate; null after auto animation was skipped, so the
     * next speed reads 0.
     */
    private Location lastAt;
    private String autoState; //the role animation running on its own, never a gesture

    //the id the model is saved under
    private String keptId;

    private Color colour; //tint for the whole model, null for none

    //per-bone tints over the whole model's, by bone uuid
    private final Map<String, Color> partColours = new LinkedHashMap<>();

    //items hung at bones, and their displays, by bone uuid
    private final Map<String, org.bukkit.inventory.ItemStack> heldItems = new LinkedHashMap<>();
    /**
     * Kept apart from the part displays and moved in tick() after their bones.
     */
    private final Map<String, ItemDisplay> heldDisplays = new LinkedHashMap<>();

    //each bone's own rest box, for picking and hitboxes
    private final List<PartPicker.BoneBox> boxes;
    /**
     * The rest boxes of hitbox bones only, filled once in the constructor.
     */
    private final Map<String, PartPicker.BoneBox> hitboxBoxes = new LinkedHashMap<>();

    //an interaction per hitbox bone, by bone uuid, and the last x, y, z, width and height sent to it
    private final Map<String, Interaction> boneHitboxes = new LinkedHashMap<>();
    /**
     * Compared with new values in placeHitboxes, so a hitbox that moved by 0.0001 or less is left
     * alone.
     */
    private final Map<String, double[]> hitboxPlaced = new HashMap<>();

    //the tag bone, found once instead of walked to on every tick of every model
    private String nametagUuid;

    //the bones marked as seats, in model order
    private final List<Bone> seatBones = new ArrayList<>();

    //who rides, by rider uuid
    private final Map<UUID, Seat> seats = new LinkedHashMap<>();

    //where a seat without a bone sits; null: on top of the rest box
    private double[] seatOffset;

    //the interpolation the root last moved with, for the seats to match; -1: none
    private int lastGlide = -1;

    //who drives, by uuid
    private UUID driver;
    /**
     * Blocks a second, passed to Driving.velocity; any value is taken as given.
     */
    private double drivingSpeed = DEFAULT_DRIVING_SPEED;
    /**
     * Only a speed set through setDrivingSpeed is saved; an unset model saves null.
     */
    private boolean drivingSpeedSet;

    //what is put back when driving ends: the mob's awareness, and the step height it had
    private Boolean driverWasAware;
    /**
     * Null while nobody drives, or when the body is not a mob or has no gravity; stopDriving
     * restores and clears them.
     */
    private Double stepBefore;

    //whether nobody was near enough to watch at the last tick: animation is skipped then
    private boolean far;

    public static final double DEFAULT_DRIVING_SPEED = 5.0;

    //the least squared velocity counted as moving, and vanilla's fall and drag per tick
    private static final double STILL = 1e-05;
    private static final double FALL = 0.08;
    private static final double DRAG = 0.98;
    /**
     * Set by driveStep and read and cleared by floatingPush in the same track(), which is why
     * driveStep runs first.
     */
    private boolean drivenThisTick;

    /**
     * Thrown by startDriving when a player would drive but Compat cannot read key input.
     */
    public static final String NO_INPUT = "Driving needs a 1.21.2 or newer server: older ones cannot tell HyperBench which keys a player holds";

    /** A rider on the model: the invisible display it sits on, and which seat that is. */
    static final class Seat {
        /**
         * The seated entity; its uuid is the key in seats.
         */
        final Entity rider;
        /**
         * An item display showing air that the rider actually sits on, moved after the model by
         * placeSeats.
         */
        final ItemDisplay vehicle;
        final String bone; //null: seated at an offset
        /**
         * Copied on ride; null means the seat bone or, without one, the model's seat offset.
         */
        final double[] offset;
        /**
         * The seat bone's name, or "offset"; reported back when the rider gets off.
         */
        final String name;
        /**
         * Where vehicle was last moved; placeSeats skips a seat whose new place is within 0.001
         * blocks and 0.01 degrees of it.
         */
        Location placed;

        Seat(Entity rider, ItemDisplay vehicle, String bone, double[] offset, String name) {
            this.rider = rider;
            this.vehicle = vehicle;
            this.bone = bone;
            this.offset = offset;
            this.name = name;
        }
    }

    /**
     * A model on a body spawned by {@link ModelManager}.
     *
     * @param creature whether the body is a creature with its own shape rather than a carrier
     *     scaled to the model
     */
    ModelInstance(ModelManager manager, Model model, ModelManager.Parts parts,
            DisplayMath.Box rest, Map<String, Matrix4f> restPose, float yaw,
            Set<UUID> viewers, int interval, LivingEntity carrier, boolean creature) {
        // The parts, pose and rest box arrive already spawned; the constructor records them and
        // builds what depends on the bones.
        this.manager = manager;
        this.model = model;
        this.parts = parts;
        this.rest = rest;
        this.pose = restPose;
        this.yaw = yaw;
        // A copy, so later changes to the caller's set do not change who sees the model.
        this.viewers = viewers == null ? null : new LinkedHashSet<>(viewers);
        this.interval = interval;
        this.animator = new ModelAnimator(model);
        this.carrier = carrier;
        // Taken from the first carrier and kept even when adopt swaps the entity.
        this.carrierId = carrier.getUniqueId();
        this.creature = creature;
        // Creatures animate by role on their own from the start; a carrier waits for setAuto.
        this.auto = creature;
        // A creature always counts as falling; a carrier keeps the gravity it was spawned with.
        this.gravity = creature || carrier.hasGravity();
        // The root's own place, so the first syncRoot moves it only if the body stands elsewhere.
        this.synced = parts.root().getLocation();

        // One depth-first walk: the first bone named head in any case and the first nametag bone
        // win, and every seat bone is kept in order.
        for (Bone b : allBones()) {
            if (headUuid == null && b.name() != null && b.name().equalsIgnoreCase("head"))
                headUuid = b.uuid();
            if (nametagUuid == null && BoneRoles.isNametag(b)) nametagUuid = b.uuid();
            if (BoneRoles.isSeat(b)) seatBones.add(b);
        }
        boxes = PartPicker.boxes(model);
        // Bone by uuid, to tell which rest boxes belong to hitbox bones.
        Map<String, Bone> byUuid = new HashMap<>();
        for (Bone b : allBones()) byUuid.put(b.uuid(), b);
        for (PartPicker.BoneBox box : boxes) {
            Bone b = byUuid.get(box.uuid());
            if (b != null && BoneRoles.isHitbox(b))
                hitboxBoxes.put(box.uuid(), box);
        }
        // Needs hitboxBoxes filled and pose set, so it comes last; the hitboxes are placed right
        // away.
        spawnHitboxes();
    }

    /** The uuid it answers to as a handle: the body's. */
    public UUID handleId() { return carrierId; }

    /** The uuid of the cosmetic root display. */
    public UUID rootId() { return parts.root().getUniqueId(); }

    /** The living body it stands on. */
    public LivingEntity carrier() { return carrier; }

    public boolean isCreature() { return creature; }

    public Model model() { return model; }

    public String modelName() { return model.name(); }

    /** Where the body stands, facing where the model faces. */
    public Location location() {
        // Falls back to the root while the body is missing; Bukkit hands back a new Location, so
        // setting its yaw and pitch alters no entity.
        Location l = carrier.isValid() ? carrier.getLocation() : parts.root().getLocation();
        l.setYaw(yaw);
        l.setPitch(0f);
        return l;
    }

    public ModelAnimator animator() { return animator; }

    /** The direction it faces, in degrees. */
    public float yaw() { return yaw; }

    public float scale() { return scale; }

    public boolean isDying() { return dying >= 0; }

    /**
     * Move the body to {@code to}, keeping its facing and whatever rides it.
     *
     * <p>A target in another world moves the body there and takes up whatever arrives. With
     * {@code smooth} the parts glide there over a few ticks.
     */
    public void moveTo(Location to, boolean smooth) {
        // A model that is no longer valid, or a target without a world, is ignored rather than
        // rejected.
        if (!isValid() || to.getWorld() == null) return;
        Location target = to.clone();
        // The body keeps its own facing and pitch; only the place comes from to.
        target.setYaw(carrier.getLocation().getYaw());
        target.setPitch(carrier.getLocation().getPitch());
        if (!to.getWorld().equals(carrier.getWorld())) { crossWorld(target); return; }
        // Fails when Compat cannot carry the riders along; the message says so when something
        // rides.
        if (!Compat.teleportKeepingRiders(carrier, target))
            throw new IllegalStateException("Model '" + model.name() + "' could not be moved"
                    + (carrier.getPassengers().isEmpty() ? "" : " while something rides it"));
        // 0 makes the next syncRoot put the root there at once, however short the move, instead of
        // choosing by distance.
        glide = smooth ? SMOOTH_TICKS : 0;
        // Moves the root within this call, so the parts do not wait for the next track().
        syncRoot();
    }

    /** Move the body to another world: its riders are dropped, and the body is taken up again
     *  once it has arrived. */
    private void crossWorld(Location target) {
        org.bukkit.World w = target.getWorld();
        // Block to chunk by shifting out 4 bits: block x 100 is chunk 6, block x -1 is chunk -1.
        if (!w.isChunkLoaded(target.getBlockX() >> 4, target.getBlockZ() >> 4))
            throw new IllegalStateException("Cannot move model '" + model.name()
                    + "' to " + target.getBlockX() + ", " + target.getBlockY() + ", "
                    + target.getBlockZ() + " in " + w.getName() + ": that chunk is not loaded");
        // Riders are thrown off and the body leaves any vehicle, since Bukkit's plain teleport
        // fails for an entity that rides or is ridden.
        carrier.eject();
        if (carrier.isInsideVehicle()) carrier.leaveVehicle();
        if (!carrier.teleport(target))
            throw new IllegalStateException("Model '" + model.name()
                    + "' could not be moved to " + w.getName());
        //the teleport may have replaced the entity: take up whatever now has the body's uuid
        Entity now = org.bukkit.Bukkit.getEntity(carrierId);
        // When no valid living entity has the uuid yet, track() keeps looking for it on later
        // ticks.
        if (now instanceof LivingEntity l && now.isValid()) adopt(l);
    }

    /** Put a replacement body under the parts, building the parts again if it is in another
     *  world. */
    private void adopt(LivingEntity again) {
        // Swapped in before respawn, whose hitbox placement reads carrier.
        carrier = again;
        // Tells the manager whether only some viewers see the body, then shows it to them.
        manager.prepareCarrier(again, viewers != null);
        if (viewers != null) manager.show(again, viewers);
        // Parts left in the old world are rebuilt where the new body stands; in the same world
        // they stay and syncRoot moves them.
        if (!again.getWorld().equals(parts.root().getWorld())) respawn(again.getLocation());
    }

    /**
     * Build the parts again for a body that changed world.
     *
     * <p>The old parts are removed, and hidden bones, looks, the name, hitboxes, held items and
     * colours are carried over to the new ones. Riders are dropped.
     */
    private void respawn(Location target) {
        // The old parts are kept until the new ones exist, so manager.rekey can map one set onto
        // the other.
        ModelManager.Parts old = parts;
        // A timed scale in progress ends at its target at once on the new parts.
        float s = scaleTicks > 0 ? scaleTo : scale;
        Location at = target.clone();
        at.setYaw(yaw);
        // The new parts start in the current pose, not the rest pose.
        ModelManager.Parts now = manager.spawnParts(model, at, yaw, s, pose, rest, viewers);
        scale = s;
        scaleTicks = 0;
        for (Entity e : old.all()) if (e.isValid()) e.remove();
        // The name hangs off the old root, so it is made again below.
        if (nameDisplay != null && nameDisplay.isValid()) nameDisplay.remove();
        nameDisplay = null;
        parts = now;
        manager.rekey(this, old, now);
        // Synced to the new root, so the next syncRoot only moves it if the body moves.
        synced = now.root().getLocation();
        //hidden bones stay hidden on the new parts
        for (String uuid : hidden)
            for (ItemDisplay d : displaysOf(uuid).values())
                d.setItemStack(new org.bukkit.inventory.ItemStack(Material.AIR));
        // The next placeSeats moves without interpolation; dropSeats below empties the seats in
        // any case.
        lastGlide = 0;
        // Glow, brightness, view range and shadow go onto the new bone displays and root.
        applyLooks();
        if (nameText != null) spawnName();
        // Riders cannot come across worlds; ejecting them makes pollSeats report each one as
        // dismounted.
        dropSeats();
        // Old hitboxes are removed and forgotten and their cache cleared, so every new one is
        // placed fresh.
        for (Interaction h : boneHitboxes.values()) removePart(h);
        boneHitboxes.clear();
        hitboxPlaced.clear();
        spawnHitboxes();
        for (ItemDisplay d : heldDisplays.values()) removePart(d);
        heldDisplays.clear();
        // Walks a copy of the keys: the held items stay, only their displays are rebuilt.
        for (String bone : new ArrayList<>(heldItems.keySet()))
            spawnHeld(bone);
        // Tints come last and skip hidden bones, so those stay air.
        applyColours();
        // Forces a full resend of every bone at the next tick().
        dirty = true;
    }

    /** Remove a loose part and drop it from the manager's index. */
    private void removePart(Entity e) {
        // Accepts null, so callers can pass straight on what a map removal returned.
        if (e == null) return;
        if (e.isValid()) e.remove();
        // Forgotten even when already invalid, so the manager's index never keeps a gone part.
        manager.forgetPart(e);
    }

    /** Turn to face {@code target}, ignoring height. */
    public void face(Location target) {
        Location at = location();
        double dx = target.getX() - at.getX(), dz = target.getZ() - at.getZ();
        // Closer than 0.000001 blocks sideways there is no direction, and the yaw is kept.
        if (dx * dx + dz * dz < 1.0E-12) return;
        // Minecraft yaw: 0 faces +z and 90 faces -x; a target at dx 0, dz 1 gives 0, one at dx -1,
        // dz 0 gives atan2(1, 0) = 90.
        setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
    }

    /** Turn to {@code yaw}: the body and the root alike. */
    public void setYaw(float yaw) {
        if (!isValid()) return;
        this.yaw = yaw;
        if (carrier.isValid()) {
            carrier.setRotation(yaw, carrier.getLocation().getPitch());
            // The body yaw is set along with the rotation, so a creature's visible body turns with
            // the model.
            Compat.setBodyYaw(carrier, yaw);
        }
        // The root always gets pitch 0.
        parts.root().setRotation(yaw, 0f);
        dirty = true;
        // With dirty, the next tick() resends every bone with no interpolation, unless an
        // animation step or scaling runs in that same tick.
        instant = true;
    }

    /** Scale the model to {@code s}, at once or over {@code ticks} ticks. */
    public void setScale(float s, int ticks) {
        // Checked before the validity test, so a bad scale throws even for a removed model.
        checkScale(s);
        if (!isValid()) return;
        if (ticks <= 0) {
            scale = s;
            scaleTicks = 0;
            instant = true;
            // The carrier is resized here at once; a timed change resizes it only when tick()
            // completes the change.
            fitCarrier();
        } else {
            // Starts from wherever the scale is now, even partway through an earlier timed change.
            scaleFrom = scale;
            scaleTo = s;
            scaleTicks = ticks;
            scaleElapsed = 0;
        }
        dirty = true;
    }

    /** Rejects a scale that is not above 0 or is infinite. */
    static void checkScale(float s) {
        // 0, -1, NaN and both infinities all throw; any finite positive value passes.
        if (!(s > 0f) || Float.isInfinite(s)) //negated test: NaN compares false to everything
            throw new IllegalArgumentException("A model's scale must be above 0, not " + s);
    }

    /** Size a carrier body to the model; a creature keeps its own size. */
    void fitCarrier() {
        // A body that is not valid is skipped; the size comes from ModelManager.carrierScale over
        // the rest box.
        if (creature || !carrier.isValid()) return;
        Compat.setScale(carrier, ModelManager.carrierScale(rest, scale));
    }

    /** Turn the body's gravity on or off; turning it off also stops the body. */
    public void setGravity(boolean on) {
        // Stored even with no body, so snapshot and a later drive see it.
        gravity = on;
        if (!carrier.isValid()) return;
        carrier.setGravity(on);
        // Zeroed so a body held in the air does not drift on.
        if (!on) carrier.setVelocity(new org.bukkit.util.Vector());
    }

    public boolean hasGravity() { return gravity; }

    /**
     * Let a body without gravity move: it gets gravity while it has velocity, with the fall
     * pushed back unless it is being driven, and loses it again once it is still.
     */
    private void floatingPush() {
        // Only bodies whose gravity was turned off; with gravity on the server moves them
        // normally.
        if (gravity || !carrier.isValid()) return;
        org.bukkit.util.Vector v = carrier.getVelocity();
        // A squared speed of 1e-5 is about 0.0032 blocks a tick.
        boolean moving = v.lengthSquared() > STILL;
        boolean driven = drivenThisTick;
        // Cleared here, so it only reflects the driveStep of the same track().
        drivenThisTick = false;
        //a driven body's velocity was just set by driveStep, so it is not pushed
        if (moving) {
            // The first moving tick only turns gravity on; later ones add 0.0784, which is FALL ×
            // DRAG (0.08 × 0.98), back to the vertical speed so a pushed body does not sink,
            // except when driven.
            if (!carrier.hasGravity()) carrier.setGravity(true);
            else if (!driven) carrier.setVelocity(v.setY(v.getY() + FALL * DRAG));
        } else if (carrier.hasGravity()) {
            // Once still, gravity goes off again and the velocity is zeroed, leaving the body
            // hanging where it stopped.
            carrier.setGravity(false);
            carrier.setVelocity(new org.bukkit.util.Vector());
        }
    }

    /**
     * Follow {@code target} every tick at {@code offset} from it: in the target's own frame
     * (x to the right, y up, z forward) when {@code turns}, in world axes otherwise, and at the
     * target's own place when null.
     *
     * @param turns whether the body turns with the target
     */
    public void follow(Entity target, double[] offset, boolean turns) {
        // Ends any earlier follow or mount first, so only one target is followed.
        stopFollowing();
        followed = target;
        followOffset = offset == null ? null : offset.clone();
        followTurns = turns;
        // Puts the body at the target now instead of at the next track().
        followStep();
        syncRoot(); //bring the parts along at once
    }

    /**
     * Ride {@code target} as a passenger. A player is followed from above its head instead.
     */
    public void mount(Entity target) {
        // Compared by reference with the current carrier.
        if (target == carrier) throw new IllegalArgumentException("A model cannot be mounted on itself");
        // A player is followed at its height above its feet, turning with it, instead of carrying
        // the body as a passenger.
        if (target instanceof org.bukkit.entity.Player) { follow(target, new double[]{0, target.getHeight(), 0}, true); return; }
        stopFollowing(); //a model follows one thing at a time
        // An entity rides one vehicle at a time, so any earlier one is left first.
        if (carrier.isInsideVehicle()) carrier.leaveVehicle();
        if (!target.addPassenger(carrier))
            throw new IllegalStateException("Model '" + model.name() + "' could not be put on that " + target.getType().name().toLowerCase(java.util.Locale.ROOT));
        // Kept as followed so followStep notices when the body is no longer on it.
        followed = target;
        mountedAsPassenger = true;
        syncRoot();
    }

    public void stopFollowing() {
        // Only a mount made by mount() makes the body leave its vehicle.
        if (mountedAsPassenger && carrier.isValid() && carrier.isInsideVehicle())
            carrier.leaveVehicle();
        followed = null;
        followOffset = null;
        mountedAsPassenger = false;
    }

    public boolean isFollowing() { return followed != null; }

    /** One tick of following: put the body at the target, into its world if need be. */
    private void followStep() {
        Entity t = followed;
        if (t == null) return;
        // A target that is no longer valid ends following.
        if (!t.isValid()) { stopFollowing(); return; }
        // A mount moves with the server's passenger handling, so nothing is teleported; the body
        // only has to still be on t.
        if (mountedAsPassenger) {
            //a mount ends once the body is off the target
            if (carrier.getVehicle() != t) { followed = null; mountedAsPassenger = false; }
            return;
        }
        Location at = t.getLocation();
        // A living target turns by its body yaw, not by where its head looks; other entities use
        // their yaw.
        float turn = t instanceof LivingEntity
                ? Compat.bodyYaw(t) : at.getYaw();
        Location to = at.clone();
        if (followOffset != null) {
            // PartPicker.offset at scale 1 turns the offset into the target's frame: with turns,
            // {1, 0, 0} ends one block to the target's right.
            double[] off = followTurns
                    ? PartPicker.offset(turn, 1f, followOffset[0], followOffset[1], followOffset[2])
                    : followOffset; //without turning, the offset is in world axes
            to.add(off[0], off[1], off[2]);
        }
        to.setYaw(followTurns ? turn : carrier.getLocation().getYaw());
        to.setPitch(0f);
        // Across worlds the body is carried over by crossWorld, whose failure ends the follow.
        if (!to.getWorld().equals(carrier.getWorld())) {
            //follow the target into its world, or stop following if that fails
            try { crossWorld(to); } catch (RuntimeException e) { stopFollowing(); }
            return;
        }
        Location c = carrier.getLocation();
        // Closer than 0.001 blocks and turned less than 0.01 degrees: no teleport this tick.
        if (c.distanceSquared(to) < 1.0E-6 && Math.abs(c.getYaw() - to.getYaw()) < 0.01) return;
        // A body that got onto something leaves it, since following places it by teleport.
        if (carrier.isInsideVehicle()) carrier.leaveVehicle();
        Compat.teleportKeepingRiders(carrier, to);
        // Velocity and fall distance are zeroed so the body does not drift off or gather fall
        // damage while carried.
        carrier.setVelocity(new org.bukkit.util.Vector());
        carrier.setFallDistance(0f);
        // Turning followers also get their body yaw set, so creatures face the way the target
        // does.
        if (followTurns) Compat.setBodyYaw(carrier, turn);
    }

    // ---- bones ----------------------------------------------------------

    /** Every bone, depth-first in the order the model is written. */
    public List<Bone> allBones() {
        // Built fresh on every call, so each lookup by uuid over it walks the whole tree.
        List<Bone> out = new ArrayList<>();
        for (Bone b : model.rootBones()) collect(b, out);
        return out;
    }

    /**
     * Pre-order: a bone comes before its children, children in their written order.
     */
    private static void collect(Bone b, List<Bone> out) {
        out.add(b);
        for (Bone c : b.children()) collect(c, out);
    }

    /** The bones with this name, ignoring case. */
    public List<Bone> bones(String name) {
        List<Bone> out = new ArrayList<>();
        // Bones without a name never match; none found gives an empty list.
        for (Bone b : allBones()) if (b.name() != null && b.name().equalsIgnoreCase(name)) out.add(b);
        return out;
    }

    /** Hide or show these bones and everything under them, by swapping their items to air and
     *  back. Their poses are untouched. */
    public void setHidden(Collection<Bone> bones, boolean hide) {
        for (Bone top : bones) {
            // The bone and its whole subtree, so hiding a limb hides what hangs under it.
            List<Bone> all = new ArrayList<>();
            collect(top, all);
            for (Bone b : all) {
                // Set add and remove report whether anything changed, so a bone already in the
                // asked state is skipped and its displays untouched.
                boolean changed = hide ? hidden.add(b.uuid()) : hidden.remove(b.uuid());
                if (!changed) continue; //already in that state
                // Shown again through itemFor, so a part comes back in its current tint.
                for (Map.Entry<String, ItemDisplay> e : displaysOf(b.uuid()).entrySet())
                    if (e.getValue().isValid())
                        e.getValue().setItemStack(hide
                                ? new org.bukkit.inventory.ItemStack(Material.AIR)
                                : itemFor(e.getKey()));
                // The held item at the bone hides and shows with it, coming back as a clone of the
                // stored item.
                ItemDisplay held = heldDisplays.get(b.uuid());
                if (held != null && held.isValid())
                    held.setItemStack(hide ? new org.bukkit.inventory.ItemStack(Material.AIR)
                            : heldItems.get(b.uuid()).clone());
            }
        }
    }

    /** The part displays that belong to a bone, by part key. */
    private Map<String, ItemDisplay> displaysOf(String boneUuid) {
        // Scans every part display: a part belongs when boneOr for its key gives this bone uuid;
        // parts without info are skipped.
        Map<String, ItemDisplay> out = new LinkedHashMap<>();
        for (Map.Entry<String, ItemDisplay> e : parts.bones().entrySet()) {
            BuiltPack.BonePart part = parts.info().get(e.getKey());
            if (part != null && part.boneOr(e.getKey()).equals(boneUuid))
                out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    public boolean isHidden(String boneUuid) { return hidden.contains(boneUuid); }

    public boolean hasHead() { return headUuid != null; }

    /** Aim the head at an entity (its eyes, when it has them) or at a place. */
    public void lookAt(Entity target, Location place) {
        // Without a head bone there is nothing to aim, so it throws before anything is stored.
        if (headUuid == null)
            throw new IllegalStateException("Model '" + model.name()
                    + "' has no part named \"head\" to look with");
        this.lookEntity = target;
        this.lookPlace = place == null ? null : place.clone();
        // Aimed now, then again in each tick() while someone is near.
        updateLook();
    }

    public void stopLooking() {
        lookEntity = null;
        lookPlace = null;
        // Clears the animator's look override, leaving the head pose to animations alone.
        if (headUuid != null) animator.setLook(headUuid, null);
    }

    /** Re-aim the head at what it looks at; an entity that has gone ends the look. */
    private void updateLook() {
        // Nothing to do without a head bone or a target.
        if (headUuid == null || lookEntity == null && lookPlace == null) return;
        Location target;
        if (lookEntity != null) {
            // A target that is no longer valid clears the look entirely.
            if (!lookEntity.isValid()) { stopLooking(); return; }
            target = lookEntity instanceof LivingEntity l
                    ? l.getEyeLocation() : lookEntity.getLocation();
        } else target = lookPlace;
        Location at = location();
        // A target in another world keeps the look but is not aimed at this tick.
        if (target.getWorld() == null || !target.getWorld().equals(at.getWorld())) return;
        Bone head = null;
        // The last bone with the head uuid is taken; if none is found the pivot is the model
        // origin.
        for (Bone b : allBones()) if (b.uuid().equals(headUuid)) head = b;
        // Pivots are in model units of 1/16 block: a pivot at y 24 sits 1.5 blocks up at scale 1,
        // before turning.
        double[] p = head == null ? new double[3] : head.pivot();
        //from the head's pivot, as turned and scaled in the world, to the target
        double[] h = LookMath.toWorld(yaw, scale,
                p[0] / 16.0, p[1] / 16.0, p[2] / 16.0);
        // The direction from the head pivot, placed in the world, to the target becomes the head
        // rotation the animator applies.
        animator.setLook(headUuid, LookMath.headRotation(yaw,
                target.getX() - at.getX() - h[0],
                target.getY() - at.getY() - h[1],
                target.getZ() - at.getZ() - h[2]));
    }

    // ---- looks of the whole ----------------------------------------------

    /** Glow everything, in {@code color} or the default colour when null. */
    public void glow(Color color) {
        // Stored and put on every part at once; a null color clears the colour override.
        glowing = true;
        glowColor = color;
        applyLooks();
    }

    /** Move a glow put on the body onto the model's parts instead. */
    private void mirrorGlow() {
        // Acts only while the body itself glows, and clears that glow on the body every time.
        if (!carrier.isValid() || !carrier.isGlowing()) return;
        carrier.setGlowing(false);
        // An existing glow keeps its colour.
        if (!glowing) glow(null);
    }

    public boolean isGlowing() { return glowing; }

    public void stopGlowing() {
        glowing = false;
        glowColor = null;
        applyLooks();
    }

    /** How bright the model shines: the level for block and sky light alike, null for the light
     *  it stands in. */
    public void setBrightness(Integer level) {
        // The same level goes to block and sky light: 15 shows the model fully lit whatever the
        // light around it.
        this.brightness = level == null ? null
                : new Display.Brightness(level, level);
        applyLooks();
    }

    /** How far away, in blocks, the model can be seen. */
    public void setViewRange(float blocks) {
        this.viewRange = blocks;
        applyLooks();
    }

    /** The radius of the shadow under the root; 0 casts none. */
    public void setShadow(float radius) {
        this.shadow = radius;
        applyLooks();
    }

    /** Carry the current looks onto the parts, the root and the name. */
    private void applyLooks() {
        // Only bone displays, the root and the name are updated here; invalid displays are
        // skipped.
        for (ItemDisplay d : parts.bones().values()) {
            if (!d.isValid()) continue;
            d.setGlowing(glowing);
            d.setGlowColorOverride(glowing ? glowColor : null);
            d.setBrightness(brightness);
            //a display's view range is given in units of 64 blocks
            if (viewRange != null) d.setViewRange(viewRange / 64f);
        }
        ItemDisplay root = parts.root();
        // A radius of 0 also gets strength 0, any other radius strength 1.
        if (shadow != null && root.isValid()) {
            root.setShadowRadius(shadow);
            root.setShadowStrength(shadow > 0f ? 1f : 0f);
        }
        // An unset view range never overwrites what the displays already have.
        if (viewRange != null && root.isValid()) root.setViewRange(viewRange / 64f);
        if (nameDisplay != null && nameDisplay.isValid() && viewRange != null)
            nameDisplay.setViewRange(viewRange / 64f);
    }

    /** Hang a name over the model, or take it down with null. */
    public void setName(String text) {
        // The text is kept first, so respawn can hang it again on new parts.
        this.nameText = text;
        if (text == null) {
            if (nameDisplay != null && nameDisplay.isValid()) nameDisplay.remove();
            if (nameDisplay != null) manager.forgetPart(nameDisplay);
            nameDisplay = null;
            return;
        }
        // An existing display only gets new text; a missing or gone one is spawned afresh.
        if (nameDisplay != null && nameDisplay.isValid()) nameDisplay.setText(ModelManager.color(text));
        else spawnName();
    }

    /** The text hanging over it, if anything is. */
    public String name() { return nameText; }

    private void spawnName() {
        // The manager hangs it off the root for the model's viewers; it is placed and given the
        // view range at once.
        nameDisplay = manager.spawnName(this, parts.root(), ModelManager.color(nameText), viewers);
        placeName();
        if (viewRange != null) nameDisplay.setViewRange(viewRange / 64f);
    }

    /** Hang the name at the nametag bone as posed, or over the model when it has none. */
    private void placeName() {
        if (nameDisplay == null || !nameDisplay.isValid()) return;
        // Default: 0.3 blocks over the top of the rest box, a negative top counted as 0; a top of
        // 2 at scale 1.5 gives 3.3.
        Vector3f at = new Vector3f(0, Math.max(0, rest.maxY()) * scale + 0.3f, 0);
        // A nametag bone present in the pose puts the name at that bone's origin instead, turned
        // and scaled with the model.
        Matrix4f tag = nametagUuid == null ? null : pose.get(nametagUuid);
        if (tag != null) {
            double[] p = PartPicker.point(yaw, scale, tag, 0, 0, 0);
            at.set((float) p[0], (float) p[1], (float) p[2]);
        }
        // Glides to its new place over one interval, like the bones.
        nameDisplay.setInterpolationDelay(0);
        nameDisplay.setInterpolationDuration(interval);
        nameDisplay.setTransformation(new Transformation(at, new AxisAngle4f(),
                new Vector3f(1f, 1f, 1f), new AxisAngle4f()));
    }

    // ---- saving and recolouring -------------------------------------------

    /** The id the model is saved under. */
    public String keptId() { return keptId; }

    void setKeptId(String id) { this.keptId = id; }

    /** What is saved of this model. */
    KeptModels.Kept snapshot(String id) {
        // Place, world and yaw come from location(), so a missing body saves the root's place.
        Location at = location();
        //the role animation playing on its own is not saved
        List<String> loops = new ArrayList<>();
        // Mapped through roleName, so a drive that fell back to walk is matched too.
        String autoNow = autoState == null ? null : roleName(autoState);
        for (String a : animator.looping()) if (!a.equals(autoNow)) loops.add(a);
        Map<String, Integer> partColoursByName = new LinkedHashMap<>();
        for (Bone b : allBones()) {
            Color c = partColours.get(b.uuid());
            // Only bones that are not parts are saved, keyed by name; their part children got the
            // same tint through setPartColour.
            if (c != null && !b.part()) partColoursByName.put(b.name(), c.asRGB());
        }
        // A creature saves its entity type in lower case; a carrier saves null.
        String type = creature ? carrier.getType().name().toLowerCase(java.util.Locale.ROOT) : null;
        // A timed scale saves its target; gravity is saved only for carriers, brightness as its
        // block level, and the driving speed only when set.
        return new KeptModels.Kept(id, model.name(), at.getWorld().getName(),
                at.getX(), at.getY(), at.getZ(), yaw,
                scaleTicks > 0 ? scaleTo : scale, loops,
                type, !creature && gravity, glowing,
                glowColor == null ? null : glowColor.asRGB(),
                brightness == null ? null : brightness.getBlockLight(),
                nameText, viewRange, shadow, colour == null ? null : colour.asRGB(),
                partColoursByName, seatOffset, drivingSpeedSet ? drivingSpeed : null);
    }

    /** Tint the whole model, or take the tint off with null; per-bone tints are cleared. */
    public void setColour(Color c) {
        // A new whole tint wipes every per-bone tint, so the whole model shows c.
        this.colour = c;
        partColours.clear();
        applyColours();
    }

    /**
     * Tint these bones apart from the whole, along with their direct children that are parts,
     * or clear their own tint with null.
     */
    public void setPartColour(Collection<Bone> bones, Color c) {
        for (Bone top : bones) {
            List<Bone> own = new ArrayList<>();
            own.add(top);
            // Direct part children only; deeper bones and child bones that are not parts keep
            // their own tint.
            for (Bone child : top.children()) if (child.part()) own.add(child);
            for (Bone b : own) {
                // Null removes the bone's own tint, so it falls back to the whole model's.
                if (c == null) partColours.remove(b.uuid());
                else partColours.put(b.uuid(), c);
            }
        }
        applyColours();
    }

    public Color colour() { return colour; }

    /** The tint of this bone: its own, else the whole's, else none. */
    public Color colourOf(String boneUuid) {
        Color c = partColours.get(boneUuid);
        return c != null ? c : colour;
    }

    /** The item a part wears, tinted with its bone's colour. */
    private org.bukkit.inventory.ItemStack itemFor(String partKey) {
        BuiltPack.BonePart part = parts.info().get(partKey);
        // A fresh item from the manager each time, tinted with Items.tint when a colour applies.
        org.bukkit.inventory.ItemStack stack = manager.boneItem(model, partKey);
        // A part with no bone info takes the whole model's tint.
        Color c = part == null ? colour : colourOf(part.boneOr(partKey));
        return c == null ? stack : Items.tint(stack, c);
    }

    /** Put the current colours on every part that is not hidden. */
    private void applyColours() {
        for (Map.Entry<String, ItemDisplay> e : parts.bones().entrySet()) {
            BuiltPack.BonePart part = parts.info().get(e.getKey());
            // Hidden bones keep their air and get their tint when shown again through itemFor.
            if (part != null && !hidden.contains(part.boneOr(e.getKey())) && e.getValue().isValid())
                e.getValue().setItemStack(itemFor(e.getKey()));
        }
    }

    /** The colours a part's item actually shows. */
    List<Color> shownColours(String partKey) {
        ItemDisplay d = parts.bones().get(partKey);
        // Read from the item the display wears now, not from the stored tints; an unknown key
        // gives an empty list.
        return d == null ? List.of() : Items.colours(d.getItemStack());
    }

    // ---- held items: the helmet, the tool ---------------------------------

    /** Hang an item at these bones, or take it off them with null. */
    public void setHeld(Collection<Bone> bones,
            org.bukkit.inventory.ItemStack item) {
        for (Bone b : bones) {
            // Any old display at the bone is removed first, so setting twice replaces rather than
            // stacks.
            removePart(heldDisplays.remove(b.uuid()));
            if (item == null) heldItems.remove(b.uuid());
            else {
                // A clone is stored, so later changes to the caller's stack change nothing shown.
                heldItems.put(b.uuid(), item.clone());
                spawnHeld(b.uuid());
            }
        }
    }

    /** What is hung at a bone, if anything. */
    public org.bukkit.inventory.ItemStack heldAt(String boneUuid) {
        org.bukkit.inventory.ItemStack s = heldItems.get(boneUuid);
        return s == null ? null : s.clone();
    }

    /** Build the display entity for one held thing. */
    private void spawnHeld(String boneUuid) {
        //bones named hand_right and hand_left hold the item the way a hand does, any other
        //bone has it fixed on
        ItemDisplay.ItemDisplayTransform how;
        // The last bone with that uuid; a uuid with no bone counts as unnamed and is held FIXED.
        Bone bone = null;
        for (Bone b : allBones()) if (b.uuid().equals(boneUuid)) bone = b;
        String name = bone == null || bone.name() == null ? "" : bone.name().toLowerCase(java.util.Locale.ROOT);
        if (name.equals("hand_right")) {
            how = ItemDisplay.ItemDisplayTransform.THIRDPERSON_RIGHTHAND;
        } else if (name.equals("hand_left")) {
            how = ItemDisplay.ItemDisplayTransform.THIRDPERSON_LEFTHAND;
        } else how = ItemDisplay.ItemDisplayTransform.FIXED;
        // A bone missing from the pose is drawn with the identity matrix.
        Matrix4f m = pose.get(boneUuid);
        Matrix4f matrix = DisplayMath.partMatrix(yaw, scale,
                m == null ? new Matrix4f() : m, heldPart(boneUuid),
                    manager.itemTurn());
        // A hidden bone shows air, but its item stays in heldItems for when it is shown.
        org.bukkit.inventory.ItemStack shown = hidden.contains(boneUuid)
                ? new org.bukkit.inventory.ItemStack(Material.AIR)
                : heldItems.get(boneUuid).clone();
        ItemDisplay d = manager.spawnHeld(this, parts.root(), shown, how, matrix, viewers);
        // Spawned after the looks were set, so glow, brightness and view range are put on here.
        applyLook(d);
        heldDisplays.put(boneUuid, d);
    }

    /** A BonePart for a held thing, placed at its bone. */
    private static BuiltPack.BonePart heldPart(String boneUuid) {
        // Built for the bone uuid, so DisplayMath.partMatrix places the held display at that bone
        // as if it were one of its parts.
        return new BuiltPack.BonePart(0, 1f, boneUuid, null);
    }

    /** Put the model's looks on a part made after they were set. */
    private void applyLook(Display d) {
        d.setGlowing(glowing);
        d.setGlowColorOverride(glowing ? glowColor : null);
        d.setBrightness(brightness);
        if (viewRange != null) d.setViewRange(viewRange / 64f);
    }

    // ---- hitboxes ---------------------------------------------------------

    /** One interaction per hitbox bone, so each bone can be hit where it is. */
    private void spawnHitboxes() {
        // Each starts at the model's place, 0.01 blocks wide and tall, until placeHitboxes sizes
        // it.
        for (String uuid : hitboxBoxes.keySet()) {
            Interaction h = manager.spawnLoose(this, location(), Interaction.class, x -> {
                //tiny until placed
                x.setInteractionWidth(0.01f);
                x.setInteractionHeight(0.01f);
            }, viewers);
            boneHitboxes.put(uuid, h);
        }
        placeHitboxes();
    }

    /** Fit each hitbox around its bone's box as posed, skipping the ones that have not
     *  changed. */
    private void placeHitboxes() {
        // Nothing to place without hitboxes, or without a body to measure from.
        if (boneHitboxes.isEmpty() || !carrier.isValid()) return;
        Location base = carrier.getLocation();
        for (Map.Entry<String, Interaction> e : boneHitboxes.entrySet()) {
            Matrix4f m = pose.get(e.getKey());
            Interaction h = e.getValue();
            // A bone missing from the pose, or a hitbox that has gone, is left where it is.
            if (m == null || !h.isValid()) continue;
            // worldBox gives the box relative to the body, read here as minimum x, y, z then
            // maximum x, y, z.
            double[] box = PartPicker.worldBox(hitboxBoxes.get(e.getKey()), yaw, scale, m);
            // An interaction stands on its bottom centre and is square, so the wider of x and z is
            // used: a box from (-0.5, 0, -0.25) to (0.5, 1.8, 0.25) gives bottom 0, width 1.0,
            // height 1.8.
            double[] want = {base.getX() + (box[0] + box[3]) / 2,
                    base.getY() + box[1],
                    base.getZ() + (box[2] + box[5]) / 2,
                    Math.max(box[3] - box[0], box[5] - box[2]), box[4] - box[1]};
            double[] was = hitboxPlaced.get(e.getKey());
            // Within 0.0001 on all five numbers counts as unchanged.
            if (was != null && same(was, want)) continue;
            hitboxPlaced.put(e.getKey(), want);
            Location to = new Location(base.getWorld(),
                    want[0], want[1], want[2]);
            //only teleport when it has really moved
            if (!h.getWorld().equals(to.getWorld()) || h.getLocation().distanceSquared(to) > 1.0E-8)
                h.teleport(to);
            // Kept at 0.01 or more, so a flat box still gets a size.
            h.setInteractionWidth((float) Math.max(0.01, want[3]));
            h.setInteractionHeight((float) Math.max(0.01, want[4]));
        }
    }

    private static boolean same(double[] a, double[] b) {
        // Compares by a's length; both arrays here always have five entries.
        for (int i = 0; i < a.length; i++) if (Math.abs(a[i] - b[i]) > 1.0E-4) return false;
        return true;
    }

    /** The name of the bone whose hitbox this entity is, or null. */
    public String hitboxPart(UUID entity) {
        // A scan of the bone hitboxes by entity uuid, giving the box's name; null for any other
        // entity.
        for (Map.Entry<String, Interaction> e : boneHitboxes.entrySet())
            if (e.getValue().getUniqueId().equals(entity))
                return hitboxBoxes.get(e.getKey()).name();
        return null;
    }

    /** The bone looked at from {@code eye} along {@code dir}, or null. */
    public String partAt(Location eye, org.bukkit.util.Vector dir) {
        Location at = location();
        // A look from another world picks nothing.
        if (eye.getWorld() == null || !eye.getWorld().equals(at.getWorld())) return null;
        // The eye is made relative to the model's place before picking; hidden bones are passed so
        // they are not picked.
        double[] o = {eye.getX() - at.getX(), eye.getY() - at.getY(), eye.getZ() - at.getZ()};
        return PartPicker.pick(boxes, pose, yaw, scale, o,
                new double[] {dir.getX(), dir.getY(), dir.getZ()}, hidden);
    }

    /** The bone hitboxes. */
    Collection<Interaction> boneHitboxes() { return Collections.unmodifiableCollection(boneHitboxes.values()); }

    // --- riding ----------------------------------------------------------

    /** The seat bones, in the order the model was written. */
    public List<Bone> seatBones() {
        return Collections.unmodifiableList(seatBones);
    }

    /** Where a seat without a bone sits; null goes back to the top of the rest box. */
    public void setSeatOffset(double[] offset) {
        // Cloned; null returns to the default.
        this.seatOffset = offset == null ? null : offset.clone();
    }

    public double[] seatOffset() {
        // The default is straight above the origin at the top of the rest box, never below 0; a
        // copy is returned either way.
        return seatOffset == null ? new double[] {0, Math.max(0, rest.maxY()), 0}
                : seatOffset.clone();
    }

    /**
     * Seat {@code rider} on the model: at {@code offset} when given, else at the seat named or
     * numbered by {@code seat}, else at the first free seat bone, else at the seat offset.
     */
    public void ride(Entity rider, Object seat, double[] offset) {
        // Compared by uuid, so the model's own body can never sit on it.
        if (rider.getUniqueId().equals(carrierId))
            throw new IllegalArgumentException("A model cannot ride itself");
        Bone bone = null;
        if (offset == null && seat != null) {
            // An unknown seat name or number throws from seatBone before anything changes.
            bone = seatBone(seat);
            //a seat asked for outright must be free
            for (Seat s : seats.values())
                if (bone.uuid().equals(s.bone) && !s.rider.getUniqueId().equals(rider.getUniqueId()))
                    throw new IllegalStateException("Seat '" + bone.name() + "' of model '" + model.name() + "' is taken");
        }
        // Without an offset or named seat, the first seat bone nobody else holds; the rider's own
        // current seat counts as free. With none free, the seat offset is used.
        if (offset == null && bone == null)
            for (Bone b : seatBones) {
                boolean taken = false;
                for (Seat s : seats.values())
                    taken |= b.uuid().equals(s.bone) && !s.rider.getUniqueId().equals(rider.getUniqueId());
                if (!taken) { bone = b; break; }
            }
        // A rider already seated leaves its old seat vehicle first, so it never holds two seats.
        Seat old = seats.remove(rider.getUniqueId());
        if (old != null) { old.vehicle.removePassenger(rider); removePart(old.vehicle); }
        // Whatever else the rider sits on is left, since it can ride one vehicle.
        if (rider.isInsideVehicle()) rider.leaveVehicle();
        String name = bone != null ? bone.name() : "offset";
        Location at = seatLocation(bone == null ? null : bone.uuid(), offset);
        // The vehicle shows air and has teleport duration 0, so its first placement is not
        // interpolated; the model's viewers see it.
        ItemDisplay vehicle = manager.spawnLoose(this, at, ItemDisplay.class,
                x -> { x.setItemStack(new org.bukkit.inventory.ItemStack(Material.AIR)); teleportDuration(x, 0); }, viewers);
        // A vehicle that would not take the rider is removed before throwing, leaving no seat
        // behind.
        if (!vehicle.addPassenger(rider)) {
            removePart(vehicle);
            throw new IllegalStateException("That " + rider.getType().name().toLowerCase(java.util.Locale.ROOT)
                    + " could not get on model '" + model.name() + "'");
        }
        Seat s = new Seat(rider, vehicle, bone == null ? null : bone.uuid(),
                offset == null ? null : offset.clone(), name);
        s.placed = at;
        seats.put(rider.getUniqueId(), s);
    }

    /** A seat bone by its number, counted from 1, or by its name. */
    private Bone seatBone(Object seat) {
        if (seat instanceof Number n) {
            // Numbers are rounded, so 1.6 means seat 2; valid seats run from 1 to the number of
            // seat bones.
            int k = (int) Math.round(n.doubleValue());
            if (k < 1 || k > seatBones.size())
                throw new IllegalArgumentException("Model '" + model.name() + "' has "
                        + seatBones.size() + " seat" + (seatBones.size() == 1 ? "" : "s")
                        + " (bones named seat...), so there is no seat " + k);
            return seatBones.get(k - 1);
        }
        // Anything else is matched by its text against the seat names, ignoring case; the error
        // lists the seats there are.
        String wanted = String.valueOf(seat);
        for (Bone b : seatBones) if (b.name().equalsIgnoreCase(wanted)) return b;
        List<String> names = new ArrayList<>();
        for (Bone b : seatBones) names.add(b.name());
        throw new IllegalArgumentException("Model '" + model.name() + "' has no seat '" + wanted + "'"
                + (names.isEmpty() ? " (it has no bones named seat...)" : "; its seats are " + String.join(", ", names)));
    }

    /** Where a seat is: at its bone as posed, or at an offset from the body. */
    private Location seatLocation(String boneUuid, double[] offset) {
        // Measured from the body, or from the root while the body is missing.
        Location base = carrier.isValid() ? carrier.getLocation() : parts.root().getLocation();
        Matrix4f m = boneUuid == null ? null : pose.get(boneUuid);
        // A bone present in the pose puts the seat at that bone's origin as posed; otherwise the
        // given offset, or the model's seat offset, is turned and scaled from the body.
        double[] w = m != null
                ? PartPicker.point(yaw, scale, m, 0, 0, 0)
                : PartPicker.offset(yaw, scale,
                        offset != null ? offset[0] : seatOffset()[0],
                        offset != null ? offset[1] : seatOffset()[1],
                        offset != null ? offset[2] : seatOffset()[2]);
        Location at = new Location(base.getWorld(), base.getX() + w[0], base.getY() + w[1], base.getZ() + w[2]);
        at.setYaw(yaw);
        return at;
    }

    /** Carry the seats along with the body, gliding the way the root last glided. */
    private void placeSeats() {
        // Seats glide as long as the root did this tick, 0 after a jump or respawn; when the root
        // did not move they take one interval.
        int duration = lastGlide >= 0 ? lastGlide : interval;
        // Cleared before the empty check, so a value from one tick is never used in a later one.
        lastGlide = -1;
        if (seats.isEmpty()) return;
        for (Seat s : seats.values()) {
            Location to = seatLocation(s.bone, s.offset);
            // A seat within 0.001 blocks and 0.01 degrees of where it was is not moved.
            if (s.placed != null && s.placed.getWorld().equals(to.getWorld())
                    && s.placed.distanceSquared(to) < 1.0E-6
                    && Math.abs(s.placed.getYaw() - to.getYaw()) < 0.01) continue;
            s.placed = to;
            // Set before the teleport so the client interpolates this move.
            teleportDuration(s.vehicle, duration);
            // When Compat cannot teleport with riders, the rider is taken off, the vehicle moved,
            // and the rider put back.
            if (!Compat.teleportKeepingRiders(s.vehicle, to)) {
                //take the rider off, move the seat, and put the rider back on
                s.vehicle.removePassenger(s.rider);
                s.vehicle.teleport(to);
                s.vehicle.addPassenger(s.rider);
            }
        }
    }

    /** Drop the seats whose rider got off or has gone, and tell the manager who left which
     *  seat. */
    private void pollSeats() {
        if (seats.isEmpty()) return;
        // A copy is walked, since seats are removed on the way.
        for (Seat s : new ArrayList<>(seats.values())) {
            // A seat stands while its rider and vehicle are valid and the rider still sits on it.
            if (s.rider.isValid() && s.vehicle.isValid()
                    && s.vehicle.getPassengers().contains(s.rider)) continue;
            seats.remove(s.rider.getUniqueId());
            removePart(s.vehicle);
            // A driver leaving its seat ends driving before the dismount is queued.
            if (s.rider.getUniqueId().equals(driver)) stopDriving(s.rider);
            manager.queueDismount(this, s.rider, s.name);
        }
    }

    /** Get every rider off. */
    private void dropSeats() {
        // Each vehicle is emptied; pollSeats then sees every rider gone, removes the seats and
        // reports them.
        for (Seat s : new ArrayList<>(seats.values())) s.vehicle.eject();
        pollSeats();
    }

    /** Get {@code rider} off; false when it had no seat. */
    public boolean unseat(UUID rider) {
        Seat s = seats.get(rider);
        // False for a rider with no seat; otherwise the same eject-then-poll path as dropSeats.
        if (s == null) return false;
        s.vehicle.eject();
        pollSeats();
        return true;
    }

    /** Every rider: the seated ones and the body's own passengers. */
    public List<Entity> ridersNow() {
        List<Entity> out = new ArrayList<>();
        // Seated riders that are gone are left out; the body's own passengers follow them.
        for (Seat s : seats.values()) if (s.rider.isValid()) out.add(s.rider);
        if (carrier.isValid()) out.addAll(carrier.getPassengers());
        return out;
    }

    /** The name of the seat this rider holds, or null. */
    public String seatOf(UUID rider) {
        Seat s = seats.get(rider);
        return s == null ? null : s.name;
    }

    /** Where this rider's seat is right now, or null. */
    public Location seatPlace(UUID rider) {
        Seat s = seats.get(rider);
        // Null when the rider has no seat or its vehicle is no longer valid.
        return s == null || !s.vehicle.isValid() ? null : s.vehicle.getLocation();
    }

    /** The seat vehicles themselves. */
    List<Entity> seatEntities() {
        List<Entity> out = new ArrayList<>();
        for (Seat s : seats.values()) out.add(s.vehicle);
        return out;
    }

    // ---- driving ----------------------------------------------------------

    /**
     * Let a seated rider drive the model with its keys, one driver at a time.
     *
     * <p>A mob body is made unaware while driven, and a body with gravity steps up whole
     * blocks.
     */
    public void startDriving(Entity who) {
        // Only a rider holding a seat may drive.
        if (!seats.containsKey(who.getUniqueId()))
            throw new IllegalStateException("Only a rider in a seat can drive model '" + model.name() + "'");
        //refused before anything is changed
        if (who instanceof org.bukkit.entity.Player && !Compat.hasInput())
            throw new IllegalStateException(NO_INPUT);
        // Another driver is stopped first, restoring the body, before the new one takes over.
        if (driver != null && !driver.equals(who.getUniqueId())) {
            Seat s = seats.get(driver);
            stopDriving(s == null ? null : s.rider);
        }
        // The same driver asking again changes nothing.
        if (driver == null) {
            driver = who.getUniqueId();
            if (carrier instanceof org.bukkit.entity.Mob m) {
                // The mob's awareness is remembered and turned off, so its own behaviour does not
                // move it while driven.
                driverWasAware = m.isAware();
                m.setAware(false);
            }
            // With gravity, step height goes to 1.0 so the body climbs whole blocks; the old
            // height is kept to restore.
            if (gravity) { stepBefore = Compat.stepHeight(carrier); Compat.setStepHeight(carrier, 1.0); }
            manager.queueDrive(this, who, true);
        }
    }

    /** Whether the server can tell which keys a player holds. */
    public static boolean canReadKeys() { return Compat.hasInput(); }

    /** Stop driving. {@code who} is the driver, or null to look it up by its uuid. */
    public void stopDriving(Entity who) {
        if (driver == null) return;
        UUID was = driver;
        // Cleared first, so a stopDriving reached again during the rest of this call returns at
        // once.
        driver = null;
        if (carrier.isValid()) {
            // Awareness and step height go back only while the body is there; otherwise they are
            // just dropped.
            if (carrier instanceof org.bukkit.entity.Mob m && driverWasAware != null) m.setAware(driverWasAware);
            if (stepBefore != null) Compat.setStepHeight(carrier, stepBefore);
            //stop going sideways, but keep falling when it falls
            org.bukkit.util.Vector v = carrier.getVelocity();
            // Sideways speed goes to 0; a body with gravity keeps its vertical speed.
            carrier.setVelocity(new org.bukkit.util.Vector(0,
                    gravity ? v.getY() : 0, 0));
        }
        driverWasAware = null;
        stepBefore = null;
        //a role animation started by driving ends with it when auto is off
        if (!auto && autoState != null) {
            String name = roleName(autoState);
            if (name != null) animator.stop(name);
            autoState = null;
        }
        // With who null the driver is looked up by uuid; if it is gone nothing is queued.
        Entity e = who != null ? who : org.bukkit.Bukkit.getEntity(was);
        if (e != null) manager.queueDrive(this, e, false);
    }

    public UUID driver() { return driver; }

    /** How fast it drives, in blocks a second. */
    public void setDrivingSpeed(double blocksPerSecond) {
        // Stored as given, with no range check, and marked so snapshot saves it.
        this.drivingSpeed = blocksPerSecond;
        drivingSpeedSet = true;
    }

    public double drivingSpeed() { return drivingSpeed; }

    /** One tick of driving: turn and move the body by the driver's keys. */
    private void driveStep() {
        if (driver == null) return;
        Seat seat = seats.get(driver);
        // A driver without a seat, or a body that is gone, ends driving.
        if (seat == null || !carrier.isValid()) { stopDriving(seat == null ? null : seat.rider); return; }
        // Test keys from the manager come first, then a player's real keys through Compat, else no
        // keys at all.
        Driving.Keys keys = manager.testKeys(driver);
        if (keys == null && seat.rider instanceof org.bukkit.entity.Player p) keys = Compat.keys(p);
        if (keys == null) keys = Driving.Keys.NONE;
        // Driving.turn turns the yaw by the keys at the manager's turn speed.
        float turned = Driving.turn(yaw, keys, manager.turnSpeed());
        // Only a real change rotates the body and marks every bone for resending.
        if (turned != yaw) {
            yaw = turned;
            carrier.setRotation(turned, carrier.getLocation().getPitch());
            dirty = true;
        }
        // A creature's body yaw is set every tick so its body keeps facing the way it drives.
        if (creature) Compat.setBodyYaw(carrier, yaw);
        double[] v = Driving.velocity(yaw, keys, drivingSpeed);
        org.bukkit.util.Vector now = carrier.getVelocity();
        double vy = gravity ? now.getY() : 0; //without gravity, only the keys move it
        // A jump works only on the ground with gravity, giving 0.5 upward.
        if (keys.jump() && gravity && carrier.isOnGround()) vy = Driving.JUMP;
        carrier.setVelocity(new org.bukkit.util.Vector(v[0], vy, v[1]));
        // Tells floatingPush that this velocity came from the keys and must not be pushed.
        drivenThisTick = true;
    }

    // ---- effects ----------------------------------------------------------

    /** Play an effect an animation fired. */
    private void effect(ModelAnimator.Fired f) {
        // Timeline scripts are queued with the manager under the animation that fired them; sounds
        // play at the model, particles at the effect's locator.
        Effect e = f.effect();
        switch (e.kind()) {
            case TIMELINE -> manager.queueKeyframe(this, f.animation(), e.script());
            case SOUND -> manager.playSound(location(), e.effect(), viewers);
            case PARTICLE -> manager.particle(this, locatorPlace(e.locator()), e.effect(), viewers);
        }
    }

    /** Where a locator is this tick; the model's own place when the locator is unknown or
     *  unset. */
    Location locatorPlace(String name) {
        Location at = location();
        // Null or empty names and unknown locators fall back to the model's place.
        Locator l = name == null || name.isEmpty() ? null : model.locator(name);
        if (l == null) return at;
        double[] p = l.position();
        Matrix4f m = pose.get(l.bone());
        double[] w;
        // A locator on a bone missing from the pose is placed from the model origin, in 1/16-block
        // units.
        if (m == null) {
            w = LookMath.toWorld(yaw, scale, p[0] / 16.0, p[1] / 16.0, p[2] / 16.0);
        } else {
            // Otherwise the locator is taken relative to its bone's pivot and sent through the
            // bone's matrix: a locator at y 32 on a bone pivoting at y 24 is 0.5 blocks above the
            // pivot before posing.
            double[] pivot = new double[] {0, 0, 0};
            for (Bone b : allBones()) if (b.uuid().equals(l.bone())) pivot = b.pivot();
            w = PartPicker.point(yaw, scale, m,
                    (p[0] - pivot[0]) / 16.0, (p[1] - pivot[1]) / 16.0, (p[2] - pivot[2]) / 16.0);
        }
        return at.add(w[0], w[1], w[2]);
    }

    /** Whether nobody was near the model at the last tick. */
    public boolean isFarAway() { return far; }

    // ---- auto-animation ---------------------------------------------------

    /**
     * Play role animations on their own from what the body does: idle standing, walk moving,
     * drive while driven (falling back to walk), and hurt, attack and death.
     */
    public void setAuto(boolean on) {
        auto = on;
        // Turning auto off stops the role animation at once, unless someone drives; stopDriving
        // then stops it.
        if (!on && autoState != null && driver == null) {
            String name = roleName(autoState);
            if (name != null) animator.stop(name);
            autoState = null;
        }
    }

    public boolean auto() { return auto; }

    /** The model's animation for a role, as the manager names it, or null. */
    String autoName(String role) {
        // The manager names the animation for a role; the model's own spelling of it is returned,
        // found ignoring case.
        String wanted = manager.autoAnimation(role);
        if (wanted == null || wanted.isEmpty()) return null;
        for (String a : model.animations().keySet())
            if (a.equalsIgnoreCase(wanted)) return a;
        return null;
    }

    /** The animation for a role, drive falling back to walk. */
    private String roleName(String role) {
        String name = autoName(role);
        // Only drive has a fallback: a model with walk but no drive animation walks while driven.
        return name != null ? name : role.equals("drive") ? autoName("walk") : null;
    }

    /** Play the hurt animation once. */
    void hurt() { playAutoOnce("hurt"); }

    /** Play the attack animation once. */
    void attacked() { playAutoOnce("attack"); }

    /** Play a role's animation once, when auto is on and the model is not dying. */
    private void playAutoOnce(String role) {
        // Ignored while auto is off or the model is dying, so a hurt never cuts into a death.
        if (!auto || isDying()) return;
        String name = autoName(role);
        if (name != null) animator.play(name, PlayMode.ONCE, 1.0, 0.1);
    }

    void died() {
        // Only the first death counts.
        if (removed || isDying()) return;
        stopFollowing();
        String name = auto ? autoName("death") : null;
        // With auto off or no death animation, dying = 0 makes the next track() remove the model.
        if (name == null) { dying = 0; return; } //no death animation: go at once
        Animation a = model.animations().get(name);
        // Everything else stops so the death animation plays alone, and HOLD keeps its last frame.
        animator.stopAll();
        animator.play(name, PlayMode.HOLD, 1.0, 0.1);
        //a little longer than the animation plays, so its last frame is seen
        double length = a == null ? 1.0 : a.length();
        // Length in seconds times 20 plus 10 ticks, kept between 1 and MAX_DEATH_TICKS: a 2.5
        // second animation gives 60 ticks, a 6 second one 130, cut to 100.
        dying = (int) Math.max(1, Math.min(MAX_DEATH_TICKS, Math.round(length * 20) + 10));
    }

    // ---- lifecycle --------------------------------------------------------

    public void remove() {
        // A second call returns at once.
        if (removed) return;
        removed = true;
        animator.stopAll();
        followed = null;
        lookEntity = null;
        driver = null;
        // Riders are ejected and each seat vehicle removed and forgotten; no dismounts are queued
        // here.
        for (Seat s : seats.values()) { s.vehicle.eject(); removePart(s.vehicle); }
        seats.clear();
        for (Interaction h : boneHitboxes.values()) removePart(h);
        boneHitboxes.clear();
        for (ItemDisplay d : heldDisplays.values()) removePart(d);
        heldDisplays.clear();
        // A body that is there loses its passengers and is removed; one that is not valid but not
        // dead is still asked to remove itself.
        if (carrier.isValid()) { carrier.eject(); carrier.remove(); }
        else if (!carrier.isDead()) carrier.remove();
        for (Entity e : parts.all()) if (e.isValid()) e.remove();
        if (nameDisplay != null && nameDisplay.isValid()) nameDisplay.remove();
        nameDisplay = null;
        riders.clear();
        // The manager drops this model last, after its entities are gone.
        manager.forget(this);
    }

    /** Whether the model is still there: not removed, its root alive, and its body alive,
     *  dying, or only missing for a while. */
    public boolean isValid() {
        // A missing body keeps the model valid for up to MISSING_TICKS tracks, a dying one until
        // its countdown ends.
        return !removed && parts.root().isValid() && (carrier.isValid() || isDying() || missing > 0);
    }

    // ---- ticking ----------------------------------------------------------

    ItemDisplay root() { return parts.root(); }

    List<Entity> entities() { return Collections.unmodifiableList(parts.all()); }

    TextDisplay nameDisplay() { return nameDisplay; }

    /**
     * Every tick: count a dying model down, take up a body that came back or remove the model
     * once its body has gone for good, then drive, follow, and carry the root, seats and
     * hitboxes along with the body.
     */
    void track() {
        if (removed) return;
        if (dying >= 0) {
            // Post-decrement: a countdown of N removes the model on the N+1st call, 0 on the very
            // next; a dying model does nothing else.
            if (dying-- <= 0) remove();
            return;
        }
        if (!parts.root().isValid()) { remove(); return; }
        if (!carrier.isValid()) {
            // The body may have been replaced by a new entity with the same uuid, as after
            // crossWorld's teleport.
            Entity again = org.bukkit.Bukkit.getEntity(carrierId);
            // Only a different, valid living entity is taken up.
            if (again instanceof LivingEntity l && again != carrier && again.isValid()) {
                missing = 0;
                adopt(l);
            } else if (++missing > MISSING_TICKS) {
                // With MISSING_TICKS 3 the fourth missing call in a row removes the model; before
                // that track() just waits.
                remove();
                return;
            } else return; //wait a few ticks for the body to come back
        }
        missing = 0;
        // Order matters: driveStep sets the velocity floatingPush must leave alone, followStep
        // moves the body before syncRoot moves the root after it, and syncRoot sets lastGlide
        // before placeSeats uses it.
        driveStep();
        floatingPush();
        followStep();
        syncRoot();
        // Seats are cleaned up before they are placed, so a rider who got off is not moved.
        pollSeats();
        placeSeats();
        placeHitboxes();
    }

    /** Move the root to the body when the body has moved or turned. */
    private void syncRoot() {
        if (!carrier.isValid()) return;
        Location at = carrier.getLocation();
        // A body in another world rebuilds the parts there instead of moving them.
        if (!at.getWorld().equals(parts.root().getWorld())) { respawn(at); return; }
        // Creatures face by their body yaw, carriers by their rotation.
        float turn = creature ? Compat.bodyYaw(carrier) : at.getYaw();
        // Turns under half a degree are ignored; wrap makes 359 against -1 a difference of 0, not
        // 360.
        if (Math.abs(wrap(turn - yaw)) > 0.5f) { yaw = turn; dirty = true; }
        // No known sync, or a different world, counts as an endless distance.
        double d2 = synced == null || !synced.getWorld().equals(at.getWorld())
                ? Double.MAX_VALUE : synced.distanceSquared(at);
        // A body that has not moved keeps the root still, and a pending glide is dropped.
        if (d2 < 1.0E-6) { glide = -1; return; }
        // An explicit glide wins; otherwise over 8 blocks (64 squared) jumps with 0 ticks, and
        // anything shorter glides for FOLLOW_TICKS: 2 blocks gives d2 4 and 3 ticks, 10 blocks
        // gives d2 100 and 0.
        int duration = glide >= 0 ? glide : (d2 > JUMP_SQUARED ? 0 : FOLLOW_TICKS);
        glide = -1;
        // Remembered for placeSeats, so seats move as the root does.
        lastGlide = duration;
        Location target = at.clone();
        target.setYaw(yaw);
        target.setPitch(0f);
        moveRoot(target, duration);
        synced = target;
    }

    /** An angle in degrees brought into -180..180. */
    private static float wrap(float degrees) {
        // Java's % keeps the sign: 350 gives -10 after the shift, -540 gives -180, which is kept.
        float d = degrees % 360f;
        if (d > 180f) d -= 360f;
        else if (d < -180f) d += 360f;
        return d;
    }

    /**
     * Move the cosmetic root to {@code target}, carrying its passengers: with the server's own
     * teleport where it keeps riders, otherwise by taking them off, moving each, and putting
     * them back on.
     */
    private void moveRoot(Location target, int duration) {
        ItemDisplay root = parts.root();
        // Set before the teleport so the client glides over that duration.
        teleportDuration(root, duration);
        // Where Compat can, one teleport carries the passengers.
        if (Compat.canKeepRiders() && Compat.teleportKeepingRiders(root, target)) return;
        List<Entity> on = new ArrayList<>(root.getPassengers());
        // Otherwise passengers are taken off first, since Bukkit's plain teleport fails for a
        // ridden entity.
        for (Entity e : on) root.removePassenger(e);
        root.teleport(target);
        Location partAt = target.clone();
        // Passengers are placed with yaw 0, as their turn is already in their transformations.
        partAt.setYaw(0f);
        for (Entity e : on) {
            // Display passengers glide over the same duration as the root.
            if (e instanceof Display dd) teleportDuration(dd, duration);
            e.teleport(partAt);
            root.addPassenger(e);
        }
    }

    /** Set a display's teleport duration, where the server has it. */
    static void teleportDuration(Display d, int ticks) {
        // Servers without teleport durations throw NoSuchMethodError, which is ignored so the move
        // happens at once.
        try { d.setTeleportDuration(ticks); }
        catch (NoSuchMethodError ignored) { }
    }

    /**
     * Play one interval of animation into the parts, and return the animations that finished.
     */
    List<String> tick() {
        if (removed) return List.of();
        // Riders and glow are checked even for a far model.
        pollRiders();
        mirrorGlow();
        //far from everyone: no role animations and no looking
        far = manager.nobodyNear(this);
        if (!far) {
            // Role choice and head aiming come before the step below, so their changes reach this
            // tick's pose.
            autoAnimate();
            updateLook();
        }
        boolean scaling = scaleTicks > 0;
        // A far model does not animate but still resends on dirty or scaling.
        boolean active = !far && animator.needsStep();
        //nothing changed: nothing to send
        if (!active && !stepPending && !dirty && !scaling) return List.of();
        // A full resend whenever something moved every bone: yaw, respawn or scale.
        boolean all = dirty || scaling;
        if (scaling) {
            // Scale advances one interval at a time, never past the end: from 1 to 2 over 10 ticks
            // with interval 2, the first tick gives 1.2 and the fifth 2.
            scaleElapsed = Math.min(scaleTicks, scaleElapsed + interval);
            scale = scaleFrom + (scaleTo - scaleFrom) * scaleElapsed / scaleTicks;
            // The carrier body is resized only once the change completes.
            if (scaleElapsed >= scaleTicks) { scaleTicks = 0; fitCarrier(); }
        }
        boolean step = !far && (active || stepPending);
        List<String> ended = List.of();
        if (step) {
            // The animator advances interval / 20 seconds: 0.1 seconds for an interval of 2.
            pose = animator.step(interval / 20.0);
            ended = animator.finished();
            // Kept so the next tick() steps again while the animator still wants it.
            stepPending = animator.needsStep();
            // Sounds, particles and timeline scripts the step passed over play now.
            for (ModelAnimator.Fired f : animator.fired()) effect(f);
        }
        //an instant change that no animation or scaling moves along is sent without interpolation
        int duration = instant && !step && !scaling ? 0 : interval;
        //only the bones that changed are sent, unless everything must be
        for (Map.Entry<String, ItemDisplay> e : parts.bones().entrySet()) {
            BuiltPack.BonePart part = parts.info().get(e.getKey());
            String uuid = part.boneOr(e.getKey());
            // Unless everything is resent, only bones the animator changed in this step are sent.
            if (!all && (!step || !animator.changedSinceLastStep(uuid))) continue;
            Matrix4f m = pose.get(uuid);
            ItemDisplay d = e.getValue();
            if (m != null && d.isValid()) {
                d.setInterpolationDelay(0);
                // Zero for an instant change with nothing animating or scaling, otherwise one
                // interval, so the client glides until the next tick.
                d.setInterpolationDuration(duration);
                // DisplayMath.partMatrix combines the bone matrix with the model's yaw, scale and
                // the part's own data.
                ModelManager.transform(d, DisplayMath.partMatrix(yaw, scale, m, part, manager.itemTurn()));
            }
        }
        //held items move with their bones
        for (Map.Entry<String, ItemDisplay> e : heldDisplays.entrySet()) {
            String uuid = e.getKey();
            Matrix4f m = pose.get(uuid);
            ItemDisplay d = e.getValue();
            if (m == null || !d.isValid()) continue;
            // Held items follow the same send-or-skip rule as the bones they hang on.
            if (!all && (!step || !animator.changedSinceLastStep(uuid))) continue;
            d.setInterpolationDelay(0);
            d.setInterpolationDuration(duration);
            ModelManager.transform(d, DisplayMath.partMatrix(yaw, scale, m,
                    heldPart(uuid), manager.itemTurn()));
        }
        // placeHitboxes itself skips the hitboxes that did not change.
        if (all || step) placeHitboxes();
        //the name follows an animated nametag bone
        if (!all && step && nametagUuid != null && animator.changedSinceLastStep(nametagUuid)) placeName();
        Interaction hitbox = parts.hitbox();
        // The root's single interaction depends only on the rest box and scale, so it is sized on
        // a full resend only.
        if (all && hitbox != null && hitbox.isValid()) {
            DisplayMath.Hitbox h = DisplayMath.hitbox(rest, scale);
            hitbox.setInteractionWidth(h.width());
            hitbox.setInteractionHeight(h.height());
        }
        // Yaw and scale move the name, so a full resend places it too.
        if (all) placeName();
        // Both flags are cleared only after everything was sent.
        dirty = false;
        instant = false;
        return ended;
    }

    /** Notice who got off the body since it was last looked at, and tell the manager. */
    private void pollRiders() {
        if (!carrier.isValid()) return;
        List<Entity> now = carrier.getPassengers();
        // Nothing rode before and nothing rides now: no work.
        if (now.isEmpty() && riders.isEmpty()) return;
        Set<UUID> present = new LinkedHashSet<>();
        for (Entity e : now) present.add(e.getUniqueId());
        for (UUID id : new ArrayList<>(riders)) {
            if (present.contains(id)) continue;
            riders.remove(id);
            Entity gone = org.bukkit.Bukkit.getEntity(id);
            // A gone entity may still be found as an online player; otherwise nothing is queued.
            if (gone == null) gone = org.bukkit.Bukkit.getPlayer(id);
            manager.queueDismount(this, gone);
        }
        // New passengers are recorded; only their leaving is reported.
        riders.addAll(present);
    }

    /** Play idle, walk or drive by how fast the body has been going. */
    private void autoAnimate() {
        // Runs while auto is on or someone drives; otherwise, or while dying or without a body,
        // the speed history is dropped.
        if (!(auto || driver != null) || isDying() || !carrier.isValid()) { lastAt = null; return; }
        Location at = carrier.getLocation();
        double speed2 = 0; //blocks per tick squared, sideways only
        // The first sample, or one after a world change, counts as standing still.
        if (lastAt != null && lastAt.getWorld().equals(at.getWorld())) {
            double dx = at.getX() - lastAt.getX(), dz = at.getZ() - lastAt.getZ();
            // Speed per tick squared over one interval: 0.2 blocks over an interval of 2 gives
            // 0.04 / 4 = 0.01.
            speed2 = (dx * dx + dz * dz) / ((double) interval * interval);
        }
        lastAt = at;
        // Above 0.0004, which is 0.02 blocks a tick, it walks, or drives when driven; otherwise it
        // idles.
        String role = speed2 > 0.0004 ? driver != null ? "drive" : "walk" : "idle";
        if (role.equals(autoState)) return;
        String want = roleName(role);
        String before = autoState == null ? null : roleName(autoState);
        // The old role's animation stops before the new one loops, blended in over 0.2.
        if (before != null) animator.stop(before);
        autoState = role;
        // A role without an animation instead blends back from the stopped one over 0.2.
        if (want != null) animator.play(want, PlayMode.LOOP, 1.0, 0.2);
        else if (before != null) animator.blendOver(0.2);
    }

    // ---- views ------------------------------------------------------------

    Set<UUID> riders() { return Collections.unmodifiableSet(riders); }

    /** Bone uuid to the animator's override of it, for the bones that have one. */
    Map<String, double[][]> overrides() {
        // Bones without an override are left out; the rest come in model order.
        Map<String, double[][]> out = new LinkedHashMap<>();
        for (Bone b : allBones()) {
            double[][] o = animator.override(b.uuid());
            if (o != null) out.put(b.uuid(), o);
        }
        return out;
    }
}
