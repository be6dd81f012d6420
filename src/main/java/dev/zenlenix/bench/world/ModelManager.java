/*
 * Builds each model from display entities and a carrier, registers every spawned entity in two
 * maps, and advances them all from one repeating tick. spawn resolves the model from the live
 * library and calls spawnParts, then spawnCarrier. Both create entities through the reflective
 * World.spawn wrapper, and spawn registers the results in byRoot and byPart. tick first spawns
 * kept models for newly loaded chunks, periodically captures and respawns kept models, then tracks
 * and animates each instance, and finally runs the queued events through flush. The Bukkit
 * listeners map entities back to their model through byPart and carrierOf, and they turn carrier
 * damage, death, fire and portal travel into model events or cancellations.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.bench.anim.PlayMode;
import dev.zenlenix.bench.anim.PoseSolver;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.pack.BuiltPack;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.joml.Matrix4f;

/**
 * Spawns built models into the world and keeps them moving.
 *
 * <p>
 * Each model is one root {@link ItemDisplay} with one {@link ItemDisplay}
 * passenger per bone part, each showing the base item with the part's custom
 * model data from the pack, plus an {@link Interaction} hit box. Every model also
 * has a carrier: an invisible, silent armour stand, or a creature when spawned as
 * one. A single {@link #tick()} steps every model; the events they raise are
 * handled once the tick has finished.
 *
 * <p>
 * A model whose chunk unloads is removed with it; kept models are recorded in
 * {@code placed.yml} and spawned again when their chunk loads.
 */
public final class ModelManager implements Listener {

	private final Plugin plugin;
	/**
	 * Library, pack and base item are suppliers and are asked again on every spawn, so whatever
	 * they return at that moment is what gets used.
	 */
	private final Supplier<ModelLibrary> library;
	private final Supplier<BuiltPack> pack;
	private final Supplier<String> baseItem;
	/**
	 * Set from the constructor argument and never below 1; tick animates only on ticks where the
	 * counter divides evenly by it.
	 */
	private final int interval;

	// How the server turns an item display, as told by its version.
	private final boolean itemTurn;

	// The tag stamped on every spawned entity.
	private final NamespacedKey key;

	/**
	 * Keyed by root entity id and insertion-ordered, so tick, within, nearest and valid all walk
	 * models in spawn order; each model appears here exactly once.
	 */
	private final Map<UUID, ModelInstance> byRoot = new LinkedHashMap<>();
	/**
	 * Keyed by the id of every entity belonging to a model: root, bone displays, hit box, carrier,
	 * name tag, held items and loose entities. Several keys map to the same instance.
	 */
	private final Map<UUID, ModelInstance> byPart = new HashMap<>();

	// Events a model raises mid-tick, handled once that tick has finished rather
	// than inside it (a tick walks the model map and must not change it).
	private final List<Runnable> pending = new ArrayList<>();

	/**
	 * Never null: setEvents turns null into NONE, so the queued lambdas can call it without
	 * checking.
	 */
	private ModelEvents events = ModelEvents.NONE;

	// How an animation name a role plays resolves. The identity default keeps the
	// role's own name.
	private Function<String, String> autoAnimations = role -> role;

	/**
	 * Counts calls to tick; it is read before being incremented for the kept-model beat and the
	 * animation test, so the first tick sees 0.
	 */
	private long ticks;

	// Models farther than this many blocks from every player count as far away;
	// 0 turns this off.
	private IntSupplier farAway = () -> 0;

	// How fast a model turns, in degrees per second, read live.
	private DoubleSupplier turnSpeed = () -> 90.0;

	// The players' positions by world, gathered at most once per tick and only
	// when a model asks, rather than polled by every model.
	private final Map<UUID, List<Location>> players = new HashMap<>();
	/**
	 * The tick value at which players was last filled; -1 never equals a tick count, so the first
	 * nobodyNear call always gathers positions.
	 */
	private long playersAt = -1;

	// Particle keywords already looked up (empty when a keyword means nothing),
	// and the ones already warned about, so a bad name is looked up once and
	// reported once.
	private final Map<String, Optional<Particle>> particles = new HashMap<>();
	private final Set<String> warned = new HashSet<>();

	// The controls given to each driver during a test drive, and the tick it ends.
	private final Map<UUID, Driving.Keys> testKeys = new HashMap<>();
	/**
	 * Last tick, inclusive, at which testKeys answers; -1 means no test drive, because the counter
	 * starts at 0.
	 */
	private long testUntil = -1;

	// The kept models on file, and the ones spawned from it that are alive right
	// now, by id.
	private KeptModels kept = KeptModels.none();
	/**
	 * Insertion-ordered map from kept id to the instance spawned for it; captureKept walks it, and
	 * respawnKept skips ids whose instance here is still valid.
	 */
	private final Map<String, ModelInstance> liveKept = new LinkedHashMap<>();
	/**
	 * Warning texts already logged by warnKept; loadKept clears it, so a fresh file warns again.
	 */
	private final Set<String> warnedKept = new HashSet<>();

	// Ticks between captures and respawns of the kept models.
	private static final int KEPT_EVERY = 100;

	// Chunks loaded since the last tick, so kept models are spawned once per tick
	// for all of them.
	private final Set<Chunk> loadedChunks = new LinkedHashSet<>();

	// Damage causes that still reach a non-creature carrier.
	private static final Set<String> SCRIPT_DAMAGE = Set.of(
			"CUSTOM", "KILL", "VOID", "SUICIDE", "WORLD_BORDER");

	/**
	 * @param plugin
	 *            owner of the tag and of entity visibility
	 * @param library
	 *            current models, read live so a reload takes effect at once
	 * @param pack
	 *            the built pack whose parts the models use; a model with no parts
	 *            in it refuses to spawn rather than appearing blank
	 * @param baseItem
	 *            supplier of the base item id, live for the same reason
	 * @param interval
	 *            ticks between animation frames, at least 1
	 */
	public ModelManager(Plugin plugin, Supplier<ModelLibrary> library,
						Supplier<BuiltPack> pack, Supplier<String> baseItem, int interval) {
		this.plugin = plugin;
		this.library = library;
		this.pack = pack;
		this.baseItem = baseItem;
		// A zero or negative interval becomes 1, so the modulo in tick can never divide by zero
		// and every tick animates.
		this.interval = Math.max(1, interval);
		// Decided once from the version string, which may be null, and then passed to every
		// partMatrix call.
		this.itemTurn = DisplayMath.itemTurnFor(bukkitVersion());
		this.key = new NamespacedKey(plugin, "model");
	}

	public int interval() {
		return interval;
	}

	/** How this server turns an item display, as decided from its version. */
	boolean itemTurn() {
		return itemTurn;
	}

	/** The running server's version, or {@code null} when it cannot be read. */
	private static String bukkitVersion() {
		// Any runtime or linkage failure while asking Bukkit yields null instead of stopping
		// construction.
		try {
			return Bukkit.getBukkitVersion();
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}

	public void setEvents(ModelEvents events) {
		// Null is stored as NONE, so the queued event lambdas never need a null check.
		this.events = events == null ? ModelEvents.NONE : events;
	}

	/**
	 * How an animation name a role plays resolves. {@code null} restores the
	 * default, which keeps the role's own name.
	 */
	public void setAutoAnimations(Function<String, String> names) {
		this.autoAnimations = names == null ? (role -> role) : names;
	}

	/** The name a role plays, as renamed (else the role itself). */
	String autoAnimation(String role) {
		return autoAnimations.apply(role);
	}

	/**
	 * Spawns a model on an invisible, silent armour stand carrier.
	 *
	 * @param model
	 *            the model's name
	 * @param at
	 *            where it stands; its yaw becomes the model's facing
	 * @param onlySeenBy
	 *            players who see it, or {@code null} to show everyone
	 * @return the live instance
	 */
	public ModelInstance spawn(String model, Location at, Collection<Player> onlySeenBy) {
		return spawn(model, at, onlySeenBy, null, false);
	}

	/**
	 * Spawns a model, optionally hidden from everyone but some players, and
	 * optionally as a creature.
	 *
	 * @param model
	 *            the model's name
	 * @param at
	 *            where it stands; its yaw becomes the model's facing
	 * @param onlySeenBy
	 *            players who see it, or {@code null} to show everyone
	 * @param as
	 *            the creature to spawn as, or {@code null} for an invisible, silent
	 *            armour stand carrier
	 * @param gravity
	 *            whether the armour stand carrier falls (ignored for a creature)
	 * @return the live instance
	 * @throws IllegalArgumentException
	 *             if the location has no world, the model does not exist, or
	 *             {@code as} is not a spawnable creature
	 */
	public ModelInstance spawn(String model, Location at, Collection<Player> onlySeenBy,
							   EntityType as, boolean gravity) {
		// Checked first so that nothing has been resolved or spawned when it fails; spawnParts
		// repeats the same check for its other callers.
		if (at.getWorld() == null) {
			throw new IllegalArgumentException("The location has no world");
		}
		ModelLibrary lib = library.get();
		Model m = lib == null ? null : lib.get(model).orElse(null);
		if (m == null) {
			throw new IllegalArgumentException("There is no model '" + model + "'"
					+ (lib == null ? "" : "; the models are " + names(lib)));
		}
		// The carrier type is validated before anything spawns.
		Class<? extends LivingEntity> type = carrierType(as);
		// The viewer players are copied into an ordered set of UUIDs at spawn time; later changes
		// to the passed collection do not affect the model, and null means visible to all.
		Set<UUID> viewers = null;
		if (onlySeenBy != null) {
			viewers = new LinkedHashSet<>();
			for (Player p : onlySeenBy) {
				viewers.add(p.getUniqueId());
			}
		}
		float yaw = at.getYaw();
		// The rest pose and bounds are solved once and shared by the parts, the hit
		// box and the carrier.
		Map<String, Matrix4f> rest = PoseSolver.solve(m, null);
		DisplayMath.Box box = DisplayMath.restBounds(m);
		// Parts are spawned before the carrier; if spawnParts throws, it has already removed its
		// own entities, so nothing is left behind.
		Parts parts = spawnParts(m, at, yaw, 1, rest, box, viewers);
		LivingEntity carrier;
		// A failing carrier spawn removes every part already spawned and rethrows, so no
		// unregistered displays stay in the world.
		try {
			carrier = spawnCarrier(at, yaw, type, as != null, gravity, box, viewers);
		} catch (RuntimeException e) {
			for (Entity x : parts.all()) {
				x.remove();
			}
			throw e;
		}
		// Creature-ness is passed as as != null, which later decides damage filtering, drops and
		// carrier set-up.
		ModelInstance instance = new ModelInstance(this, m, parts, box, rest, yaw, viewers,
				interval, carrier, as != null);
		// Registration happens only after both spawns have succeeded; parts.all includes the root,
		// so the root id ends up in both maps.
		byRoot.put(parts.root().getUniqueId(), instance);
		for (Entity e : parts.all()) {
			byPart.put(e.getUniqueId(), instance);
		}
		// The carrier is found by the same map, so a hit on it is a hit on the model.
		byPart.put(carrier.getUniqueId(), instance);
		return instance;
	}

	/**
	 * The entity a model is carried by: a spawnable creature, or an armour stand
	 * when none is named. Anything else fails loudly rather than spawning nothing.
	 */
	static Class<? extends LivingEntity> carrierType(EntityType as) {
		// No creature named means the default armour stand carrier, which is not a Mob.
		if (as == null) {
			return ArmorStand.class;
		}
		Class<? extends Entity> c = as.getEntityClass();
		// Rejects types with no class, non-Mob entities such as item frames or the armour stand
		// itself, and unspawnable mobs; the message lower-cases the enum name, for example
		// ITEM_FRAME becomes item_frame.
		if (c == null || !Mob.class.isAssignableFrom(c) || !as.isSpawnable()) {
			throw new IllegalArgumentException("A model can only be spawned as a creature, such as zombie or pig, not "
					+ as.name().toLowerCase(Locale.ROOT));
		}
		return c.asSubclass(LivingEntity.class);
	}

	/**
	 * The carrier scale that fits an armour stand to the model's rest bounds: the
	 * smaller of the height ratio and the width ratio (the height ratio alone when
	 * the bounds have no radius), clamped to 0.0625..16.
	 */
	static double carrierScale(DisplayMath.Box box, float scale) {
		// Height runs from the lower of 0 and minY up to maxY, with at least 0.25. Example: maxY
		// 2, minY -0.5 and radius 0.5 give h 2.5, tall 2.5/1.975≈1.27 and wide 1.0/0.5=2, so the
		// result is 1.27.
		double h = Math.max(0.25, box.maxY() - Math.min(0f, box.minY())) * scale;
		double tall = h / STAND_HEIGHT;
		double wide = box.radius() > 0f ? (2 * box.radius() * scale) / STAND_WIDTH : tall;
		return Math.max(0.0625, Math.min(16.0, Math.min(tall, wide)));
	}

	/**
	 * Height and width in blocks that carrierScale divides by to turn model bounds into an armour
	 * stand scale.
	 */
	private static final double STAND_HEIGHT = 1.975;
	private static final double STAND_WIDTH = 0.5;

	/**
	 * The carrier a model rides: an invisible, silent entity of the given type,
	 * facing the model's yaw. A non-creature carrier is unaware, takes the given
	 * gravity, does not collide and is scaled to the model's rest bounds
	 * ({@link #carrierScale}).
	 */
	private LivingEntity spawnCarrier(Location at, float yaw, Class<? extends LivingEntity> type,
									  boolean creature, boolean gravity, DisplayMath.Box box,
									  Set<UUID> viewers) {
		// Prepare hides a carrier from everyone when the model is viewer-scoped; it is
		// shown to the viewers below.
		Location where = at.clone();
		where.setYaw(yaw);
		where.setPitch(0f);
		// When viewers are given, prepare hides the carrier from everyone inside the initializer,
		// before it is visible, and show then reveals it to the online viewers.
		boolean hidden = viewers != null;
		// All set-up runs in the initializer, so where the server supports it the entity enters
		// the world already invisible, silent and cleared.
		LivingEntity c = spawn(where.getWorld(), where, type, x -> {
			prepareCarrier(x, hidden);
			// Remove any passengers or vehicle the entity spawned with.
			for (Entity p : x.getPassengers()) {
				// Each passenger is first detached and then removed, so none of them stays in the
				// world without its mount.
				x.removePassenger(p);
				p.remove();
			}
			Entity vehicle = x.getVehicle();
			if (vehicle != null) {
				x.leaveVehicle();
				vehicle.remove();
			}
			// Empty the equipment, so the carrier holds nothing at all.
			if (x.getEquipment() != null) {
				x.getEquipment().clear();
			}
			// A carrier never despawns or picks items up; a non-creature one also has
			// no awareness.
			if (x instanceof Mob mob) {
				// Applies to creature carriers as well, so a model spawned as a mob is not
				// despawned by distance and does not pick up items.
				mob.setRemoveWhenFarAway(false);
				mob.setCanPickupItems(false);
				if (!creature) {
					mob.setAware(false);
				}
			}
			if (x instanceof Ageable a) {
				a.setAdult();
			}
			if (x instanceof ArmorStand stand) {
				stand.setMarker(false);
				stand.setBasePlate(false);
				stand.setArms(false);
				stand.setInvulnerable(true);
				lockEquipment(stand);
			}
			if (!creature) {
				// Only non-creature carriers get the gravity flag, no collision and a scale; a
				// creature keeps its own physics and size, which is why gravity is ignored for it.
				x.setGravity(gravity);
				x.setCollidable(false);
				// Size the carrier to the model's rest bounds.
				Compat.setScale(x, carrierScale(box, 1));
			}
			// Pitch is forced to 0 so the carrier faces only the model's yaw, matching the root.
			x.setRotation(yaw, 0f);
		});
		// Runs after the spawn returns, because show needs the live entity.
		if (hidden) {
			show(c, viewers);
		}
		return c;
	}

	/**
	 * Locks every equipment slot of the stand against every kind of change.
	 * Best-effort: a server that cannot do it leaves the stand unlocked.
	 */
	private static void lockEquipment(ArmorStand stand) {
		// Tries every slot with every lock type; the first failure stops the loop, so some locks
		// may already be set when the catch swallows it.
		try {
			for (EquipmentSlot slot : EquipmentSlot.values()) {
				for (ArmorStand.LockType lock : ArmorStand.LockType.values()) {
					stand.addEquipmentLock(slot, lock);
				}
			}
		} catch (RuntimeException | LinkageError e) {
			// A server without equipment locks keeps the stand unlocked.
		}
	}

	/** Tags a carrier and makes it invisible and silent. */
	void prepareCarrier(LivingEntity x, boolean hidden) {
		// The tag value is the literal "carrier" rather than a root id, so a carrier can be told
		// apart from parts by its tag.
		prepare(x, hidden, "carrier");
		x.setInvisible(true);
		x.setSilent(true);
	}

	/** Reveals an entity to those of its viewers who are online. */
	void show(Entity e, Set<UUID> viewers) {
		// Viewers who are offline are skipped without being dropped from the set, so a later call
		// can still show the entity to them.
		for (UUID id : viewers) {
			Player p = Bukkit.getPlayer(id);
			if (p != null) {
				p.showEntity(plugin, e);
			}
		}
	}

	/**
	 * The name tag above a model: a text display facing the viewer, mounted on the
	 * root so it moves with it. A {@code viewers} set shows it to those players
	 * alone. {@code text} already carries its colour.
	 */
	TextDisplay spawnName(ModelInstance owner, ItemDisplay root, String text, Set<UUID> viewers) {
		// Yaw and pitch are zeroed because the billboard turns the text toward each viewer anyway.
		Location at = root.getLocation();
		at.setYaw(0f);
		at.setPitch(0f);
		boolean hidden = viewers != null;
		TextDisplay t = spawn(at.getWorld(), at, TextDisplay.class, x -> {
			prepare(x, hidden, root.getUniqueId().toString());
			x.setText(text);
			// Face the viewer, so the name reads from any direction.
			x.setBillboard(Display.Billboard.CENTER);
			x.setInterpolationDelay(0);
			x.setInterpolationDuration(0);
			ModelInstance.teleportDuration(x, 0);
		});
		// Mounted after spawning, so the tag rides with the root; its byPart entry lets hits and
		// lookups on the tag resolve to the model.
		root.addPassenger(t);
		if (hidden) {
			show(t, viewers);
		}
		byPart.put(t.getUniqueId(), owner);
		return t;
	}

	/** A part was removed; forget it rather than keep a dead entry. */
	void forgetPart(Entity e) {
		// Only byPart is touched; byRoot and liveKept are cleared by forget.
		byPart.remove(e.getUniqueId());
	}

	/** Translates &-style colour codes. */
	static String color(String text) {
		return ChatColor.translateAlternateColorCodes('&', text);
	}

	/** The item that shows a bone's pack part, or air where the bone has none. */
	ItemStack boneItem(Model m, String partKey) {
		// Each step can yield nothing: no built pack, no entry for the model's name, or no part
		// under partKey, and any of these gives AIR.
		BuiltPack built = pack.get();
		Map<String, BuiltPack.BonePart> parts = built == null ? null : built.parts().get(m.name());
		BuiltPack.BonePart part = parts == null ? null : parts.get(partKey);
		return part == null ? new ItemStack(Material.AIR)
				: item(base(), part.customModelData());
	}

	/** The configured base item when it is a real item, else paper. */
	private Material base() {
		// A null setting is matched as an empty string; an unknown name, a block-only material or
		// air all fall back to PAPER.
		Material found = Material.matchMaterial(baseItem.get() == null ? "" : baseItem.get());
		return found != null && found.isItem() && !found.isAir() ? found : Material.PAPER;
	}

	/** The spawned entities of a model: its root, its bone parts, and its hit box. */
	record Parts(ItemDisplay root, Map<String, ItemDisplay> bones,
				 Map<String, BuiltPack.BonePart> info, Interaction hitbox) {
		/**
		 * Root first, then bones in map order, then the hit box if there is one; spawn, rekey and
		 * the cleanup loops rely on this covering every entity the Parts owns.
		 */
		List<Entity> all() {
			List<Entity> out = new ArrayList<>();
			out.add(root);
			out.addAll(bones.values());
			if (hitbox != null) {
				out.add(hitbox);
			}
			return out;
		}
	}

	/**
	 * Spawns a model's display entities --- the root, one item display per pack
	 * part whose bone has a pose, and a hit box when the bounds have a size --- all
	 * mounted on the root. On failure everything spawned so far is removed.
	 *
	 * @param m
	 *            the model to place
	 * @param at
	 *            where the model stands
	 * @param yaw
	 *            the root's facing
	 * @param viewers
	 *            players who see the model, or {@code null} for everyone
	 * @return the entities
	 * @throws IllegalStateException
	 *             if the chunk is not loaded or the pack has no parts for the model
	 */
	Parts spawnParts(Model m, Location at, float yaw, float scale, Map<String, Matrix4f> pose,
					 DisplayMath.Box box, Set<UUID> viewers) {
		// The world and chunk checks come before any spawning, so an unloaded chunk fails with
		// nothing created.
		World world = at.getWorld();
		if (world == null) {
			throw new IllegalArgumentException("The location has no world");
		}
		// Shifting right by 4 gives the chunk coordinate and floors negatives, for example block x
		// -1 lands in chunk -1 and block x 17 in chunk 1.
		if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
			throw new IllegalStateException("Cannot place model '" + m.name() + "' at "
					+ at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ()
					+ " in " + world.getName() + ": that chunk is not loaded");
		}
		// A null pack or a model absent from it both throw, so a model never appears with no
		// parts.
		BuiltPack built = pack.get();
		Map<String, BuiltPack.BonePart> parts = built == null ? null : built.parts().get(m.name());
		if (parts == null) {
			throw new IllegalStateException("Model '" + m.name()
					+ "' is not in the resource pack yet; run /hyperbench reload");
		}
		Material base = base();

		// The root carries no geometry and takes the yaw; the parts stand at zero yaw
		// with the yaw baked into their matrices.
		Location rootAt = at.clone();
		rootAt.setYaw(yaw);
		rootAt.setPitch(0f);
		Location partAt = at.clone();
		partAt.setYaw(0f);
		partAt.setPitch(0f);
		boolean hidden = viewers != null;
		// Every spawned entity goes into this list at once, so the catch below can remove exactly
		// what exists.
		List<Entity> made = new ArrayList<>();
		try {
			ItemDisplay root = spawn(world, rootAt, ItemDisplay.class, r -> {
				// The root is tagged with its own id, while every other entity is tagged with the
				// root's id, so one tag value identifies the whole model.
				prepare(r, hidden, r.getUniqueId().toString());
				r.setRotation(yaw, 0f);
				ModelInstance.teleportDuration(r, 0);
			});
			made.add(root);
			String rootId = root.getUniqueId().toString();

			Map<String, ItemDisplay> displays = new LinkedHashMap<>();
			Map<String, BuiltPack.BonePart> info = new LinkedHashMap<>();
			for (Map.Entry<String, BuiltPack.BonePart> e : parts.entrySet()) {
				BuiltPack.BonePart part = e.getValue();
				// Follow the part's bone, falling back to the key.
				Matrix4f bonePose = pose.get(part.boneOr(e.getKey()));
				// A pack part whose bone has no pose is skipped completely: no display and no info
				// entry, so displays and info always have the same keys.
				if (bonePose == null) {
					continue;
				}
				// Built before the spawn so the initializer only applies it; scale and itemTurn
				// both go into the matrix.
				Matrix4f matrix = DisplayMath.partMatrix(yaw, scale, bonePose, part, itemTurn);
				ItemDisplay d = spawn(world, partAt, ItemDisplay.class, x -> {
					prepare(x, hidden, rootId);
					x.setRotation(0f, 0f);
					// Each bone gets a fresh stack from the same base material, with the part's
					// custom model data that chooses its look in the pack.
					x.setItemStack(item(base, part.customModelData()));
					x.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);
					x.setInterpolationDelay(0);
					x.setInterpolationDuration(0);
					transform(x, matrix);
					ModelInstance.teleportDuration(x, 0);
				});
				made.add(d);
				displays.put(e.getKey(), d);
				info.put(e.getKey(), part);
			}

			// One hit box over the whole model, sized from the rest bounds.
			DisplayMath.Hitbox size = DisplayMath.hitbox(box, scale);
			Interaction hitbox = null;
			// A box with zero width or zero height gives no hit box, and Parts.hitbox is then
			// null.
			if (size.width() > 0 && size.height() > 0) {
				hitbox = spawn(world, partAt, Interaction.class, x -> {
					prepare(x, hidden, rootId);
					x.setRotation(0f, 0f);
					x.setInteractionWidth(size.width());
					x.setInteractionHeight(size.height());
				});
				made.add(hitbox);
			}

			// Mount everything on the root.
			for (Entity e : made) {
				if (e != root) {
					root.addPassenger(e);
				}
			}
			// Each was spawned hidden from everyone; reveal them to exactly the viewers.
			if (hidden) {
				// Players offline at spawn time see nothing now; only those online are shown every
				// entity here.
				for (UUID id : viewers) {
					Player p = Bukkit.getPlayer(id);
					if (p != null) {
						for (Entity e : made) {
							p.showEntity(plugin, e);
						}
					}
				}
			}
			// Displays and info come back keyed by pack part key, not by bone name.
			return new Parts(root, displays, info, hitbox);
		} catch (RuntimeException e) {
			// A half-built model would linger as an unregistered ghost.
			for (Entity x : made) {
				x.remove();
			}
			throw e;
		}
	}

	/**
	 * Spawns a standalone entity for a model, hidden from everyone but
	 * {@code viewers} when given, tagged with the model's root id and tracked as
	 * one of its parts.
	 *
	 * @param setUp
	 *            further set-up, run before the entity is shown
	 * @return the spawned entity
	 */
	<T extends Entity> T spawnLoose(ModelInstance owner, Location at, Class<T> type,
									Consumer<T> setUp, Set<UUID> viewers) {
		// Pitch is zeroed but yaw is kept, unlike the mounted parts, so a loose entity keeps the
		// facing of the given location.
		Location where = at.clone();
		where.setPitch(0f);
		boolean hidden = viewers != null;
		// The caller's set-up runs after tagging and inside the initializer, so it can change
		// visibility or other settings before the entity appears.
		T made = spawn(where.getWorld(), where, type, x -> {
			prepare(x, hidden, owner.rootId().toString());
			setUp.accept(x);
		});
		if (hidden) {
			show(made, viewers);
		}
		// Registered in byPart only, never byRoot, so lookups by entity find the owner while
		// ticking still goes through the owner alone.
		byPart.put(made.getUniqueId(), owner);
		return made;
	}

	/**
	 * Spawns an item display showing {@code item} as a passenger of the root,
	 * placed by {@code matrix} and tracked as one of the model's parts.
	 */
	ItemDisplay spawnHeld(ModelInstance owner, ItemDisplay root, ItemStack item,
						  ItemDisplay.ItemDisplayTransform how, Matrix4f matrix, Set<UUID> viewers) {
		// Spawned at the root's position with zero rotation; where the item sits relative to the
		// root comes only from the matrix.
		Location at = root.getLocation();
		at.setYaw(0f);
		at.setPitch(0f);
		boolean hidden = viewers != null;
		ItemDisplay d = spawn(at.getWorld(), at, ItemDisplay.class, x -> {
			prepare(x, hidden, root.getUniqueId().toString());
			x.setRotation(0f, 0f);
			x.setItemStack(item);
			x.setItemDisplayTransform(how);
			x.setInterpolationDelay(0);
			x.setInterpolationDuration(0);
			transform(x, matrix);
			ModelInstance.teleportDuration(x, 0);
		});
		// Mounting on the root makes it follow the model without being teleported each tick.
		root.addPassenger(d);
		if (hidden) {
			show(d, viewers);
		}
		// Tracked like a bone part, so a hit on the held item resolves to its model.
		byPart.put(d.getUniqueId(), owner);
		return d;
	}

	/** How many blocks from every player a model counts as far away; 0 turns it off. */
	public void setFarAway(IntSupplier blocks) {
		// Null restores the off value 0; the supplier is read on every nobodyNear call, so a
		// changed setting applies at once.
		farAway = blocks == null ? () -> 0 : blocks;
	}

	/** How fast models turn, in degrees per second, read live. */
	public void setTurnSpeed(DoubleSupplier degrees) {
		// Null restores 90 degrees per second.
		turnSpeed = degrees == null ? () -> 90.0 : degrees;
	}

	double turnSpeed() {
		return turnSpeed.getAsDouble();
	}

	/**
	 * Whether the model is beyond the far-away range of every player. The
	 * positions are gathered once per tick, the first time any model needs them.
	 */
	boolean nobodyNear(ModelInstance i) {
		// The range is read on each call, so a change applies on the next check without caching.
		int r = farAway.getAsInt();
		// With the range off, or while the model is driven, it is never far away.
		if (r <= 0 || i.driver() != null) {
			return false;
		}
		// Positions are rebuilt only when ticks has moved on, so every model checked during one
		// tick shares a single pass over the online players.
		if (playersAt != ticks) {
			players.clear();
			for (Player p : Bukkit.getOnlinePlayers()) {
				players.computeIfAbsent(p.getWorld().getUID(), k -> new ArrayList<>())
						.add(p.getLocation());
			}
			playersAt = ticks;
		}
		// Players are grouped by world id, so only players in the model's world are compared.
		Location at = i.location();
		List<Location> near = at.getWorld() == null ? null : players.get(at.getWorld().getUID());
		// No player in that world is a model far from all of them.
		if (near == null) {
			// A model in a world with no players, or a location with no world, counts as far from
			// everyone.
			return true;
		}
		// The cast comes before the multiplication, so a large range such as 50000 squares in
		// double without int overflow; a range of 32 gives 1024, compared against squared
		// distances.
		double r2 = (double) r * r;
		for (Location l : near) {
			if (l.distanceSquared(at) <= r2) {
				return false;
			}
		}
		return true;
	}

	/** Queues a keyframe event to be handled once the current tick is over. */
	void queueKeyframe(ModelInstance i, String animation, String text) {
		// The lambda reads events when it runs, so a setEvents call before the flush changes who
		// receives it.
		pending.add(() -> events.keyframe(i, animation, text));
	}

	/** Queues a drive or stop to be handled once the current tick is over. */
	void queueDrive(ModelInstance i, Entity driver, boolean started) {
		pending.add(() -> events.drive(i, driver, started));
	}

	/**
	 * Plays a named sound at a location, to everyone there or only to the online
	 * viewers in that world. An empty name, or a location with no world, plays
	 * nothing.
	 */
	void playSound(Location at, String name, Set<UUID> viewers) {
		// Trimmed and lower-cased before use, so " Entity.Pig.Ambient " plays as
		// entity.pig.ambient.
		String key = name.trim().toLowerCase(Locale.ROOT);
		if (key.isEmpty() || at.getWorld() == null) {
			return;
		}
		// With no viewers the sound goes to the whole world at the location; with viewers only
		// online players in that same world hear it.
		if (viewers == null) {
			at.getWorld().playSound(at, key, SoundCategory.NEUTRAL, 1f, 1f);
			return;
		}
		for (UUID id : viewers) {
			Player p = Bukkit.getPlayer(id);
			if (p != null && p.getWorld().equals(at.getWorld())) {
				p.playSound(at, key, SoundCategory.NEUTRAL, 1f, 1f);
			}
		}
	}

	/**
	 * Spawns one named particle at a location, seen like a model's sounds. Only
	 * particles that need no data resolve; any other keyword shows nothing and is
	 * warned about once per model and name.
	 */
	void particle(ModelInstance i, Location at, String name, Set<UUID> viewers) {
		// Lookups are cached by normalized keyword, including misses, so each distinct keyword
		// goes through findParticle only once.
		Particle p = particles
				.computeIfAbsent(name.trim().toLowerCase(Locale.ROOT), ModelManager::findParticle)
				.orElse(null);
		if (p == null) {
			// The warning key uses the model name and the raw name, so each model warns once for
			// each spelling it uses.
			if (warned.add("particle " + i.modelName() + " " + name)) {
				plugin.getLogger().info("Model '" + i.modelName() + "': particle keyframe '"
						+ name + "' is not a Minecraft particle that needs no settings, "
						+ "so it shows nothing.");
			}
			return;
		}
		// One particle with zero offset and zero speed, so it appears exactly at the location.
		if (viewers == null) {
			at.getWorld().spawnParticle(p, at, 1, 0.0, 0.0, 0.0, 0.0);
			return;
		}
		for (UUID id : viewers) {
			Player pl = Bukkit.getPlayer(id);
			if (pl != null && pl.getWorld().equals(at.getWorld())) {
				pl.spawnParticle(p, at, 1, 0.0, 0.0, 0.0, 0.0);
			}
		}
	}

	/**
	 * The particle a keyword means --- by its key when the server tells it, else
	 * by its constant name --- kept only when it takes no data. Accepts both a bare
	 * keyword and its {@code minecraft:} form.
	 */
	static Optional<Particle> findParticle(String name) {
		// A minecraft: prefix is removed, so minecraft:flame and flame resolve the same way.
		String key = name.startsWith("minecraft:")
				? name.substring("minecraft:".length())
				: name;
		// The first particle whose key or constant name matches decides the result: one needing
		// data returns empty rather than trying further particles.
		for (Particle p : Particle.values()) {
			String own = particleKey(p);
			if (key.equals(own) || key.equalsIgnoreCase(p.name())) {
				// Void.class as the data type means the particle takes no extra data, so spawning
				// it with none is valid.
				return p.getDataType() == Void.class ? Optional.of(p) : Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * The particle's own key on a server that tells it, else {@code null}, so the
	 * constant name answers on the others.
	 */
	private static String particleKey(Particle p) {
		try {
			// Looked up by reflection, so an API without getKey makes this return null and
			// matching falls back to constant names.
			Object k = Particle.class.getMethod("getKey").invoke(p);
			return k instanceof NamespacedKey nk ? nk.getKey() : null;
		} catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
			return null;
		}
	}

	/**
	 * Gives the driver of every driven model these controls, for a bounded number
	 * of ticks.
	 *
	 * @return how many driven models there are
	 */
	public int testDrive(Driving.Keys keys, int forTicks) {
		// Replaces any running test drive: the end tick is reset and the earlier keys are cleared.
		int n = 0;
		// At least one tick; for example at tick 10 with forTicks 20, testUntil is 30 and the keys
		// answer through tick 30.
		testUntil = ticks + Math.max(1, forTicks);
		// Only drivers of models driven right now get keys; a driver who mounts later gets none
		// until the next testDrive.
		testKeys.clear();
		for (ModelInstance i : valid()) {
			if (i.driver() != null) {
				testKeys.put(i.driver(), keys);
				n++;
			}
		}
		return n;
	}

	/** The test-drive keys for a driver while a test drive runs, else {@code null}. */
	Driving.Keys testKeys(UUID driver) {
		// Once ticks passes testUntil it returns null, even though the stale keys remain in the
		// map.
		return ticks <= testUntil ? testKeys.get(driver) : null;
	}

	// --- The kept models. ---

	/** Reads the file the kept models live in. */
	public void loadKept(Path file) {
		// Load problems are reported through the plugin's warning log; a file that could not be
		// read makes kept.broken() true, which blocks keep and respawnKept.
		kept = KeptModels.load(file, plugin.getLogger()::warning);
		warnedKept.clear();
	}

	public KeptModels kept() {
		return kept;
	}

	/**
	 * Marks a model as kept across restarts --- recorded to disk and, from then on,
	 * brought back by {@link #respawnKept} when its chunk loads and taken away by
	 * {@link #unkeep} or {@link #discard}.
	 *
	 * @param id
	 *            a name to keep it under, or {@code null} for a fresh one
	 * @return the name it is kept under
	 * @throws IllegalArgumentException
	 *             when the name is not letters, digits, _ and -
	 * @throws IllegalStateException
	 *             when the file could not be read
	 */
	public String keep(ModelInstance i, String id) {
		// Refused while the file is broken, so a save cannot replace records that failed to load.
		if (kept.broken()) {
			throw new IllegalStateException("Models cannot be kept now: placed.yml could "
					+ "not be read (see the console)");
		}
		// A given id must match KeptModels.ID; a null id gets a generated one from nextId based on
		// the model name.
		if (id != null && !KeptModels.ID.matcher(id).matches()) {
			throw new IllegalArgumentException("A kept model's id is letters, digits, "
					+ "_ and - (at most 64), not '" + id + "'");
		}
		// An explicit id may already name another live model, which the next lines replace.
		String name = id == null ? kept.nextId(i.modelName()) : id;
		// One id names one live model: another model kept under this name is removed.
		ModelInstance old = liveKept.get(name);
		// The displaced model has its kept id cleared before remove, so it is not recorded again
		// as it goes.
		if (old != null && old != i) {
			old.setKeptId(null);
			liveKept.remove(name);
			old.remove();
		}
		i.setKeptId(name);
		liveKept.put(name, i);
		// Recorded and saved at once, so a kept model survives a restart even before the next
		// periodic capture.
		kept.put(i.snapshot(name));
		saveKept();
		return name;
	}

	/** Stops a model being kept; it stays in the world. */
	public void unkeep(ModelInstance i) {
		// A model that is not kept is left as it is.
		String id = i.keptId();
		if (id == null) {
			return;
		}
		i.setKeptId(null);
		// The two-argument remove deletes the entry only if it still points to this instance, so a
		// newer model kept under the same id stays.
		liveKept.remove(id, i);
		// The file is written only when the record actually existed.
		if (kept.remove(id)) {
			saveKept();
		}
	}

	/** Removes a model; kept, it is kept no longer. */
	public void discard(ModelInstance i) {
		// Unkeep first, so that removing the model cannot record it as kept again.
		unkeep(i);
		i.remove();
	}

	/** The live instance of a kept model, if it is spawned. */
	public Optional<ModelInstance> keptModel(String id) {
		// An instance that is no longer valid counts as not spawned, even while its entry remains
		// in liveKept.
		ModelInstance i = liveKept.get(id);
		return i != null && i.isValid() ? Optional.of(i) : Optional.empty();
	}

	/** Records the state of every live kept model, and writes the file once if anything changed. */
	public void captureKept() {
		// kept.put reports whether a record changed; OR-ing the results means one save covers any
		// number of changes and none happens when nothing changed.
		boolean changed = false;
		for (Map.Entry<String, ModelInstance> e : liveKept.entrySet()) {
			ModelInstance i = e.getValue();
			if (i.isValid() && !i.isDying()) {
				// Dying or invalid instances are skipped, so their last good record is what stays
				// on file.
				changed |= kept.put(i.snapshot(e.getKey()));
			}
		}
		if (changed) {
			saveKept();
		}
	}

	private void saveKept() {
		try {
			// A failed write is logged and the in-memory records are kept, so a later save can
			// still succeed.
			kept.save();
		} catch (IOException e) {
			plugin.getLogger().warning("Could not save placed.yml (" + e.getMessage() + ")");
		}
	}

	/**
	 * Spawns every kept model that is not alive and whose chunk is loaded. Any
	 * reason one cannot be spawned is warned about once.
	 */
	public void respawnKept() {
		// With a filter that accepts everything, each kept model is tried whenever its chunk is
		// loaded.
		respawnKept(k -> true);
	}

	/** The respawn itself, narrowed to the kept models the filter accepts. */
	private void respawnKept(Predicate<KeptModels.Kept> which) {
		// Nothing is spawned while the file is broken or the library or pack is missing, since
		// spawning needs both.
		if (kept.broken() || library.get() == null || pack.get() == null) {
			return;
		}
		for (KeptModels.Kept k : kept.all()) {
			// The && binds first: skip when a valid live instance exists, or when the filter
			// rejects the record; the filter is not consulted for models already alive.
			if (liveKept.containsKey(k.id()) && liveKept.get(k.id()).isValid() || !which.test(k)) {
				continue;
			}
			// Worlds are looked up by name; a missing world is warned about once and retried on
			// each later call.
			World w = Bukkit.getWorld(k.world());
			if (w == null) {
				warnKept(k, "its world '" + k.world() + "' is not loaded");
				continue;
			}
			int[] c = k.chunk();
			// Only spawn where the chunk is already loaded; others wait for their load.
			if (!w.isChunkLoaded(c[0], c[1])) {
				continue;
			}
			// A model gone from the library is warned about rather than attempted, which spares an
			// exception from spawn.
			if (library.get().get(k.model()).isEmpty()) {
				warnKept(k, "there is no model '" + k.model() + "' any more");
				continue;
			}
			// Any runtime failure from spawning, including an unknown creature name, becomes a
			// one-time warning and the record stays.
			try {
				spawnKept(k, w);
			} catch (RuntimeException e) {
				warnKept(k, String.valueOf(e.getMessage()));
			}
		}
	}

	/** Says once why a kept model is not spawning; it stays in the kept file. */
	private void warnKept(KeptModels.Kept k, String why) {
		// The key joins id and reason, so a kept model warns again only when the reason changes.
		if (warnedKept.add(k.id() + ": " + why)) {
			plugin.getLogger().warning("Kept model '" + k.id() + "' is not spawned: " + why
					+ ". It stays in placed.yml.");
		}
	}

	/** Spawns one kept model through the ordinary path, then puts its recorded state back. */
	private void spawnKept(KeptModels.Kept k, World w) {
		// A stored creature name is upper-cased for valueOf; an unknown name throws
		// IllegalArgumentException, which respawnKept turns into a warning.
		EntityType type = null;
		if (k.creature() != null) {
			type = EntityType.valueOf(k.creature().toUpperCase(Locale.ROOT));
		}
		Location at = new Location(w, k.x(), k.y(), k.z(), k.yaw(), 0f);
		// Spawned for everyone (no viewers) and with pitch 0, since only yaw is stored.
		ModelInstance i = spawn(k.model().toLowerCase(Locale.ROOT), at, null, type, k.gravity());
		// A setting that throws takes the model away again, so the next respawn does not stand
		// a second one beside it.
		try {
			// Scale is applied only when it is positive and differs from 1 by more than 1e-6, so
			// 1.0000001 leaves the spawned scale as it is.
			if (Math.abs(k.scale() - 1f) > 1e-6 && k.scale() > 0) {
				i.setScale(k.scale(), 0);
			}
			for (String a : k.animations()) {
				// Played under the model's own spelling; a name the model no longer has is
				// dropped.
				for (String own : i.model().animations().keySet()) {
					// Matching ignores case, so a stored Walk plays the model's walk; every animation
					// equal apart from case is started, all looping at speed 1.
					if (own.equalsIgnoreCase(a)) {
						i.animator().play(own, PlayMode.LOOP, 1.0);
					}
				}
			}
			if (k.glow()) {
				// A glow colour is optional; null passes through as the glow with no colour.
				i.glow(k.glowColor() == null ? null : Color.fromRGB(k.glowColor()));
			}
			if (k.brightness() != null) {
				// Stored brightness is clamped to 0..15, so 20 becomes 15 and -3 becomes 0.
				i.setBrightness(Math.max(0, Math.min(15, k.brightness())));
			}
			if (k.viewRange() != null && k.viewRange() > 0f) {
				i.setViewRange(k.viewRange());
			}
			if (k.shadow() != null) {
				i.setShadow(k.shadow());
			}
			if (k.name() != null) {
				i.setName(k.name());
			}
			if (k.colour() != null) {
				i.setColour(Color.fromRGB(k.colour()));
			}
			// Part colours after the body colour, so they are not painted over.
			k.partColours().forEach((part, rgb) -> {
				List<Bone> bones = i.bones(part);
				if (!bones.isEmpty()) {
					i.setPartColour(bones, Color.fromRGB(rgb));
				}
			});
			if (k.seatOffset() != null) {
				i.setSeatOffset(k.seatOffset());
			}
			if (k.drivingSpeed() != null) {
				i.setDrivingSpeed(k.drivingSpeed());
			}
		} catch (RuntimeException e) {
			i.remove();
			throw e;
		}
		// Marked as kept only after every setting applied; if any step threw, the model is gone
		// again, respawnKept warns and the record stays.
		i.setKeptId(k.id());
		liveKept.put(k.id(), i);
	}

	/** Collects a loading chunk so the next tick can spawn its kept models. */
	@EventHandler
	public void onChunkLoad(ChunkLoadEvent event) {
		// Chunk loads are ignored while nothing is kept, so loadedChunks does not grow for no
		// purpose.
		if (!kept.isEmpty()) {
			loadedChunks.add(event.getChunk());
		}
	}

	/** Spawns the kept models in the chunks that loaded since the last tick. */
	private void spawnLoadedKept() {
		if (loadedChunks.isEmpty()) {
			return;
		}
		// Snapshot and clear before spawning, so chunks loaded meanwhile wait for the
		// next tick.
		List<Chunk> now = new ArrayList<>(loadedChunks);
		// Cleared before spawning, since respawnKept may cause more chunk loads, which then wait
		// for the next tick.
		loadedChunks.clear();
		// The filter accepts a record only if one of the snapshot chunks has its coordinates and
		// world name and is still loaded when this runs.
		respawnKept(k -> {
			int[] c = k.chunk();
			for (Chunk ch : now) {
				if (ch.getX() == c[0] && ch.getZ() == c[1]
						&& ch.getWorld().getName().equals(k.world()) && ch.isLoaded()) {
					return true;
				}
			}
			return false;
		});
	}

	/** Rebinds a model from its old parts to replacement ones. */
	void rekey(ModelInstance instance, Parts old, Parts now) {
		// The old root leaves byRoot and all old entities leave byPart, so removed entities stop
		// resolving to the model.
		byRoot.remove(old.root().getUniqueId());
		for (Entity e : old.all()) {
			byPart.remove(e.getUniqueId());
		}
		// After the clear-out, the old root's id is put back in byPart, so a lookup by that id
		// still finds the instance.
		byPart.put(old.root().getUniqueId(), instance);
		byRoot.put(now.root().getUniqueId(), instance);
		for (Entity e : now.all()) {
			byPart.put(e.getUniqueId(), instance);
		}
	}

	/** Finds the live model a root, part or carrier entity belongs to. */
	public Optional<ModelInstance> byEntity(UUID rootOrPart) {
		// Entries whose instance is no longer valid are hidden here but remain in the map until
		// forget removes them.
		ModelInstance i = byPart.get(rootOrPart);
		return i != null && i.isValid() ? Optional.of(i) : Optional.empty();
	}

	/** Every live model within {@code radius} of the location. */
	public List<ModelInstance> within(Location at, double radius) {
		List<ModelInstance> out = new ArrayList<>();
		// Compared as squared distances; a radius of 5 accepts models up to 25 squared blocks
		// away, and models in other worlds are never included.
		double r2 = radius * radius;
		for (ModelInstance i : byRoot.values()) {
			if (!i.isValid()) {
				continue;
			}
			Location l = i.location();
			if (l.getWorld() != null && l.getWorld().equals(at.getWorld())
					&& l.distanceSquared(at) <= r2) {
				out.add(i);
			}
		}
		return out;
	}

	/** The nearest live model to the location, if any. */
	public Optional<ModelInstance> nearest(Location at) {
		ModelInstance best = null;
		double bestD = Double.MAX_VALUE;
		for (ModelInstance i : byRoot.values()) {
			if (!i.isValid()) {
				continue;
			}
			Location l = i.location();
			if (l.getWorld() == null || !l.getWorld().equals(at.getWorld())) {
				continue;
			}
			double d = l.distanceSquared(at);
			// Strictly less than, so on equal distances the model spawned first, earliest in
			// byRoot order, wins.
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		return Optional.ofNullable(best);
	}

	/** Every valid model. */
	public List<ModelInstance> valid() {
		// A new list each call, so callers can change models while walking it.
		List<ModelInstance> out = new ArrayList<>();
		for (ModelInstance i : byRoot.values()) {
			if (i.isValid()) {
				out.add(i);
			}
		}
		return out;
	}

	/** Every tracked model, valid or not (an invalid one is removed on its next animation tick). */
	public List<ModelInstance> all() {
		// A copy, so removing models while walking it cannot disturb byRoot iteration.
		return new ArrayList<>(byRoot.values());
	}

	/** How many entities are tracked as parts of models; for status output. */
	public int trackedEntities() {
		// Counts every byPart key, so carriers, name tags, held items and loose entities are
		// included.
		return byPart.size();
	}

	/**
	 * Removes every spawned model's entities. Kept models are recorded first, so
	 * they can be spawned again later.
	 */
	public void removeAll() {
		// Capture runs before liveKept is cleared, because captureKept walks liveKept.
		captureKept();
		liveKept.clear();
		// A copy is walked so that removal changing byRoot does not disturb the loop.
		for (ModelInstance i : new ArrayList<>(byRoot.values())) {
			i.remove();
		}
		// Cleared afterwards as well, so the maps are empty whatever remove left behind, and
		// queued events are dropped without running.
		byRoot.clear();
		byPart.clear();
		pending.clear();
	}

	/**
	 * One step for every model, with the kept capture and respawn when their beat
	 * falls, then the queued events.
	 */
	public void tick() {
		// Kept models whose chunk loaded since the last tick are spawned first.
		spawnLoadedKept();
		// Periodically record the kept models' state and bring back missing ones.
		if (ticks % KEPT_EVERY == KEPT_EVERY / 2 && !kept.isEmpty()) {
			// Runs when the counter mod 100 is 50, that is at ticks 50, 150, 250 and so on, and
			// only when something is kept.
			captureKept();
			respawnKept();
		}
		// The old value is tested and then incremented; with interval 4 the calls seeing 0, 4, 8
		// animate and the rest only track.
		boolean animate = ticks++ % interval == 0;
		// The loop walks a copy because removal and events may change byRoot while it runs.
		for (ModelInstance i : new ArrayList<>(byRoot.values())) {
			try {
				// Tracked every tick; animated only every interval() ticks.
				i.track();
				if (!animate) {
					continue;
				}
				// An invalid model is removed only on an animating tick, so it can stay in byRoot
				// for up to interval-1 ticks.
				if (!i.isValid()) {
					i.remove();
					continue;
				}
				// Each finished animation queues an end event instead of firing it, so handlers
				// cannot change byRoot during the walk.
				for (String ended : i.tick()) {
					pending.add(() -> events.animationEnd(i, ended));
				}
			} catch (RuntimeException e) {
				// One model's failure removes only that model and the loop goes on with the rest.
				plugin.getLogger().warning("Model '" + i.modelName()
						+ "' could not be animated (" + e + "); it is removed.");
				i.remove();
			}
		}
		flush();
	}

	void queueDismount(ModelInstance i, Entity rider) {
		queueDismount(i, rider, null);
	}

	/** Queues a dismount event, when there was a rider, for after the current tick. */
	void queueDismount(ModelInstance i, Entity rider, String seat) {
		// A null rider queues nothing, so callers can pass a possibly empty seat unchecked.
		if (rider != null) {
			pending.add(() -> events.dismount(i, rider, seat));
		}
	}

	/** Handles the events raised during the tick, including any they raised in turn. */
	private void flush() {
		// Handlers may queue more events; each round takes a copy and clears the list, so those
		// run in the next round of this same flush.
		while (!pending.isEmpty()) {
			List<Runnable> now = new ArrayList<>(pending);
			pending.clear();
			for (Runnable r : now) {
				try {
					// A failing handler is logged and the remaining events still run.
					r.run();
				} catch (RuntimeException e) {
					plugin.getLogger().warning("A model event could not be handled (" + e + ")");
				}
			}
		}
	}

	/**
	 * A chunk unloading removes the models whose root or carrier is in it. A kept
	 * one is recorded first.
	 */
	@EventHandler
	public void onChunkUnload(ChunkUnloadEvent event) {
		// Runs for every unloading chunk, walking a copy since i.remove changes the maps.
		Chunk chunk = event.getChunk();
		for (ModelInstance i : new ArrayList<>(byRoot.values())) {
			// Either the root or a still-valid carrier in the chunk is enough, so a carrier that
			// walked into a different chunk also takes the model away with it.
			if (in(i.root().getLocation(), chunk)
					|| i.carrier().isValid() && in(i.carrier().getLocation(), chunk)) {
				if (i.keptId() != null && i.isValid() && !i.isDying()) {
					// Only a kept, valid, non-dying model is recorded, and it is saved at once,
					// once for each such model.
					kept.put(i.snapshot(i.keptId()));
					saveKept();
				}
				i.remove();
			}
		}
	}

	/**
	 * Same world and chunk coordinates from block coordinates shifted by 4, so block 31 is chunk 1
	 * and block 32 is chunk 2.
	 */
	private static boolean in(Location l, Chunk chunk) {
		return l.getWorld() != null && l.getWorld().equals(chunk.getWorld())
				&& l.getBlockX() >> 4 == chunk.getX()
				&& l.getBlockZ() >> 4 == chunk.getZ();
	}

	/**
	 * The model whose carrier this entity is, or {@code null}; a part of a model
	 * is not its carrier.
	 */
	ModelInstance carrierOf(Entity e) {
		if (e == null) {
			return null;
		}
		// byPart maps all of a model's entities to it, so the id must also equal the instance's
		// handleId for the entity to count as the carrier.
		ModelInstance i = byPart.get(e.getUniqueId());
		// A part of a model maps to the same instance but has a different id, so it is rejected
		// here.
		return i != null && i.handleId().equals(e.getUniqueId()) ? i : null;
	}

	/** A non-creature carrier takes no damage except from {@link #SCRIPT_DAMAGE} causes. */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onCarrierDamage(EntityDamageEvent event) {
		ModelInstance i = carrierOf(event.getEntity());
		// Runs at LOWEST priority, so later listeners and the MONITOR handler below see the damage
		// already cancelled; creature carriers are never filtered here.
		if (i != null && !i.isCreature() && !SCRIPT_DAMAGE.contains(event.getCause().name())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Damage a carrier took becomes the model's damage event, attributed to the
	 * shooter of a projectile; a carrier that dealt damage is told it attacked.
	 * Cancelled damage is ignored.
	 */
	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onCarrierDamaged(EntityDamageEvent event) {
		// MONITOR with ignoreCancelled runs last and only for damage that stands, after
		// onCarrierDamage has had its say.
		ModelInstance i = carrierOf(event.getEntity());
		if (i != null && !i.isDying()) {
			// A projectile hit is credited to its shooter when the shooter is an entity, such as
			// the player who fired an arrow.
			Entity by = event instanceof EntityDamageByEntityEvent d ? source(d.getDamager()) : null;
			i.hurt();
			events.damage(i, event.getFinalDamage(), event.getCause(), by);
		}
		// Checked separately from the victim, so a fight between two carriers reports both the
		// damage and the attack.
		if (event instanceof EntityDamageByEntityEvent d) {
			ModelInstance attacker = carrierOf(source(d.getDamager()));
			if (attacker != null) {
				attacker.attacked();
			}
		}
	}

	/** The entity behind a damager: a projectile's shooter, else the damager itself. */
	private static Entity source(Entity damager) {
		// A projectile shot by a non-entity, such as a dispenser, is returned as the projectile
		// itself.
		if (damager instanceof Projectile p) {
			if (p.getShooter() instanceof Entity e) {
				return e;
			}
		}
		return damager;
	}

	/**
	 * A carrier does not catch fire on its own (from sunlight, say); fire from a
	 * block or an entity still lights it.
	 */
	@EventHandler(ignoreCancelled = true)
	public void onCarrierCombust(EntityCombustEvent event) {
		// The instanceof checks let combustion caused by a block or an entity through; only the
		// plain event, with no such cause, is cancelled for carriers.
		if (event instanceof EntityCombustByBlockEvent
				|| event instanceof EntityCombustByEntityEvent) {
			return;
		}
		if (carrierOf(event.getEntity()) != null) {
			event.setCancelled(true);
		}
	}

	/**
	 * A carrier's death is the model's: a non-creature carrier drops nothing, and
	 * the model is no longer kept.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onCarrierDeath(EntityDeathEvent event) {
		ModelInstance i = carrierOf(event.getEntity());
		// A model already dying ignores further death events, so the death is reported once.
		if (i == null || i.isDying()) {
			return;
		}
		// Creature carriers keep their normal drops and experience.
		if (!i.isCreature()) {
			event.getDrops().clear();
			event.setDroppedExp(0);
		}
		// A kept model that has died must not be spawned again.
		unkeep(i);
		i.died();
		events.death(i, event.getEntity().getKiller());
	}

	/** No entity of a model transforms into another. */
	@EventHandler(ignoreCancelled = true)
	public void onCarrierTransform(EntityTransformEvent event) {
		// Checked against every tracked entity, carriers and parts alike.
		if (byPart.containsKey(event.getEntity().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	/** No entity of a model goes through a portal. */
	@EventHandler(ignoreCancelled = true)
	public void onPortal(EntityPortalEvent event) {
		// Cancelling keeps all of a model's entities in one world; the maps and chunk checks
		// assume they stay together.
		if (byPart.containsKey(event.getEntity().getUniqueId())) {
			event.setCancelled(true);
		}
	}

	/**
	 * Forgets an instance everywhere.
	 */
	void forget(ModelInstance instance) {
		// removeIf on the value views deletes every key mapping to this exact instance, by
		// identity, from all three maps.
		liveKept.values().removeIf(i -> i == instance);
		byRoot.values().removeIf(i -> i == instance);
		byPart.values().removeIf(i -> i == instance);
	}

	/** Whether the server's API takes a transformation matrix. */
	private static volatile boolean hasMatrixSetter = true;

	/**
	 * Sets a display's transformation: the matrix itself where the API takes one,
	 * else its decomposition. The first failure to find the matrix setter switches
	 * to the decomposition for good.
	 */
	static void transform(Display d, Matrix4f m) {
		// Static and volatile, so once one call finds the setter missing, every later call on any
		// thread goes straight to decompose.
		if (hasMatrixSetter) {
			try {
				d.setTransformationMatrix(m);
				return;
			} catch (NoSuchMethodError e) {
				// Only a missing method switches modes; other exceptions from the setter propagate
				// to the caller.
				hasMatrixSetter = false;
			}
		}
		// Used when the matrix setter is unavailable: the matrix is decomposed into the separate
		// transformation parts instead.
		d.setTransformation(DisplayMath.decompose(m));
	}

	/**
	 * Makes an entity non-persistent, hides it from everyone when the model is
	 * viewer-scoped, and tags it with its model's root id.
	 */
	private void prepare(Entity e, boolean hidden, String tag) {
		// Every model entity is non-persistent, so none is saved with the chunk; kept models come
		// back through placed.yml instead.
		e.setPersistent(false);
		if (hidden) {
			e.setVisibleByDefault(false);
		}
		// The tag value is the root id, or "carrier", stored as a string under the plugin's model
		// key.
		e.getPersistentDataContainer().set(key, PersistentDataType.STRING, tag);
	}

	/**
	 * The server's {@code World.spawn} that takes an initializer, and that
	 * initializer's type, or {@code null} where the API has none. A
	 * {@link Consumer} overload is preferred.
	 */
	static final class Initializer {
		/**
		 * Found once when the class loads; null means no suitable overload, and spawn then sets up
		 * the entity after it is added.
		 */
		static final Method SPAWN = find();
		/**
		 * The third parameter type is the interface the proxy in spawn must implement.
		 */
		static final Class<?> TYPE = SPAWN == null ? null : SPAWN.getParameterTypes()[2];

		/**
		 * Accepts only spawn(Location, Class, some interface); the first match is kept unless a
		 * Consumer overload turns up, which always replaces it.
		 */
		private static Method find() {
			Method best = null;
			for (Method m : World.class.getMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (!m.getName().equals("spawn") || p.length != 3 || p[0] != Location.class
						|| p[1] != Class.class || !p[2].isInterface()) {
					continue;
				}
				if (best == null || p[2] == Consumer.class) {
					best = m;
				}
			}
			return best;
		}

		private Initializer() {}
	}

	/** Spawns an entity set up before it is added to the world, where this API can. */
	@SuppressWarnings("unchecked")
	static <T extends Entity> T spawn(World world, Location at, Class<T> type, Consumer<T> init) {
		// Resolved statically, so reflection costs are paid once and not on each spawn.
		Method spawn = Initializer.SPAWN;
		// Without an initializer overload the entity is spawned and set up afterwards, so it
		// exists briefly before set-up runs.
		if (spawn == null) {
			T made = world.spawn(at, type);
			init.accept(made);
			return made;
		}
		// A dynamic proxy implements whichever initializer type the server declares.
		Object proxy = Proxy.newProxyInstance(
				ModelManager.class.getClassLoader(), new Class<?>[] {Initializer.TYPE},
				(self, method, args) -> switch (method.getName()) {
					// Dispatch is by method name, so the initializer interface's single method
					// must be named accept for set-up to run.
					case "accept" -> {
						init.accept(type.cast(args[0]));
						yield null;
					}
					// Object methods get identity semantics so the server can compare or hash the
					// proxy without reaching the default branch.
					case "equals" -> self == args[0];
					case "hashCode" -> System.identityHashCode(self);
					case "toString" -> "HyperBench spawn initializer";
					default -> throw new UnsupportedOperationException(method.getName());
				});
		try {
			// The result is cast to the requested type, so a wrong entity class fails here with a
			// ClassCastException.
			return type.cast(spawn.invoke(world, at, type, proxy));
		} catch (InvocationTargetException e) {
			// Reflection wraps anything thrown by the spawn or the initializer; runtime exceptions
			// and errors are rethrown unchanged, so callers see the original exception.
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException r) {
				throw r;
			}
			if (cause instanceof Error err) {
				throw err;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A new stack on each call; the custom model data is what picks the pack part to show.
	 */
	private static ItemStack item(Material base, int customModelData) {
		ItemStack stack = new ItemStack(base);
		ItemMeta meta = stack.getItemMeta();
		// Materials with no meta give a plain stack without custom model data.
		if (meta != null) {
			meta.setCustomModelData(customModelData);
			stack.setItemMeta(meta);
		}
		return stack;
	}

	/**
	 * Used only in the missing-model message, formatted as a list, for example [dragon, cart].
	 */
	private static String names(ModelLibrary lib) {
		List<String> names = new ArrayList<>();
		for (Model m : lib.all()) {
			names.add(m.name());
		}
		return names.toString();
	}
}
