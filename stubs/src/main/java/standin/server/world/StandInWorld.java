/*
 * Stand-in for a Minecraft server: a flat world (solid ground up to y 64, every chunk loaded)
 * holding its entities; spawning runs the initializer before the entity joins; sounds and
 * particles print a line.
 */
package standin.server.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInServer;

/** The stand-in's world. */
public final class StandInWorld implements World {
    /** The top of the flat ground. */
    static final double GROUND = 64;

    /** What each spawnable type is made as. */
    private static final Map<Class<?>, BiFunction<StandInWorld, Location, StandInEntity>> MAKERS = Map.of(
            ArmorStand.class, StandInLiving.ArmorStandEntity::new,
            ItemDisplay.class, StandInDisplay.ItemDisplayEntity::new,
            TextDisplay.class, StandInDisplay.TextDisplayEntity::new,
            Interaction.class, StandInEntity.InteractionEntity::new,
            Item.class, StandInEntity.ItemEntity::new,
            Zombie.class, StandInLiving.ZombieEntity::new,
            Pig.class, StandInLiving.PigEntity::new,
            Horse.class, StandInLiving.HorseEntity::new,
            Player.class, (w, at) -> new StandInPlayer(w, at, "player" + UUID.randomUUID().toString().substring(0, 8)));

    private final String name;
    private final UUID uid;
    private final List<StandInEntity> entities = new ArrayList<>();

    StandInWorld(String name) {
        this.name = name;
        uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    /** Every chunk of the flat world stays loaded. */
    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0.5, GROUND, 0.5);
    }

    @Override
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    /** The entities in the world, in the order they joined. */
    List<StandInEntity> entities() {
        return List.copyOf(entities);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        return spawn(location, clazz, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        if (location == null || clazz == null) {
            throw new IllegalArgumentException("Location and class cannot be null");
        }
        if (location.getWorld() != null && location.getWorld() != this) {
            throw new IllegalArgumentException("Location is in another world");
        }
        BiFunction<StandInWorld, Location, StandInEntity> maker = MAKERS.get(clazz);
        if (maker == null) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        }
        T made = clazz.cast(maker.apply(this, location));
        if (function != null) {
            function.accept(made);
        }
        // The entity joins without any spawn event. A real server fires a spawn event here, such
        // as CreatureSpawnEvent, which plugins may cancel.
        join((StandInEntity) made);
        return made;
    }

    /** Adds an entity, unless it was removed while it was being set up. */
    void join(StandInEntity e) {
        if (!e.removed) {
            e.added = true;
            entities.add(e);
        }
    }

    void forget(StandInEntity e) {
        entities.remove(e);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Location at = location.clone().add(Math.random() * 0.5 - 0.25, 0, Math.random() * 0.5 - 0.25);
        Item dropped = spawn(at, Item.class, i -> i.setItemStack(item));
        StandInServer.print("[world] dropped " + WorldHost.item(item) + " at " + WorldHost.place(at));
        return dropped;
    }

    @Override
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        StandInServer.print("[sound] " + sound + " at " + WorldHost.place(at) + " (" + category.name().toLowerCase()
                + ", volume " + WorldHost.fmt(volume) + ", pitch " + WorldHost.fmt(pitch) + ")");
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        checkParticle(particle);
        StandInServer.print("[particle] " + particle.getKey() + " x" + count + " at " + WorldHost.place(at));
    }

    /** A particle that needs data cannot be spawned without it. */
    static void checkParticle(Particle particle) {
        if (particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("missing required data " + particle.getDataType().getName());
        }
    }

    /** Moves every entity one tick. */
    void tick() {
        for (StandInEntity e : entities()) {
            e.tick();
        }
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
