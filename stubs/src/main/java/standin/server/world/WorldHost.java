/*
 * Stand-in for a Minecraft server: its one world, the entities and players in it, and the console
 * verbs that make players act (join, quit, op, as, tp, look, rightclick, leftclick, keys,
 * inventory, entities), each answering with what happened.
 */
package standin.server.world;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import standin.server.StandInServer;

public final class WorldHost {
    /** How far a player reaches to click an entity (the 1.21 entity interaction range). */
    static final double REACH = 3.0;

    private final StandInServer server;
    private final StandInWorld world = new StandInWorld("world");
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new java.util.HashSet<>();

    public WorldHost(StandInServer server) {
        this.server = server;
        verb("join", "join NAME", this::join);
        verb("quit", "quit NAME", a -> quit(online(a)));
        verb("op", "op NAME", this::op);
        verb("as", "as NAME LINE", this::as);
        verb("tp", "tp NAME X Y Z [YAW PITCH]", this::tp);
        verb("look", "look NAME X Y Z", this::look);
        verb("rightclick", "rightclick NAME", a -> rightClick(online(a)));
        verb("leftclick", "leftclick NAME", a -> leftClick(online(a)));
        verb("keys", "keys NAME forward+left|none", this::keys);
        verb("inventory", "inventory NAME", a -> inventory(online(a)));
        verb("entities", "entities", a -> entities());
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public List<World> worlds() {
        return List.of(world);
    }

    public Entity getEntity(UUID id) {
        for (StandInEntity e : world.entities()) {
            if (e.getUniqueId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public Player getPlayer(UUID id) {
        for (StandInPlayer p : players.values()) {
            if (p.getUniqueId().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The online player of that name, in any case. */
    public Player getPlayerExact(String name) {
        return name == null ? null : players.get(name.toLowerCase(Locale.ROOT));
    }

    public Collection<? extends Player> onlinePlayers() {
        return List.copyOf(players.values());
    }

    /** One tick of the world, after the due plugin tasks: entities move. */
    public void tick() {
        world.tick();
    }

    private void verb(String name, String usage, Consumer<String> handler) {
        server.addVerb(name, rest -> {
            try {
                handler.accept(rest.trim());
            } catch (IllegalArgumentException e) {
                StandInServer.print(e.getMessage() + " (usage: " + usage + ")");
            }
        });
    }

    private StandInPlayer online(String name) {
        StandInPlayer p = players.get(name.split("\\s+")[0].toLowerCase(Locale.ROOT));
        if (p == null) {
            throw new IllegalArgumentException("No player '" + name.split("\\s+")[0] + "' is online");
        }
        return p;
    }

    /** Logs in (with the address typed to reach this server), joins at spawn. */
    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IllegalArgumentException("'" + name + "' is not a player name");
        }
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) {
            StandInServer.print(name + " is already online");
            return;
        }
        StandInPlayer p = new StandInPlayer(world, world.getSpawnLocation(), name);
        p.op = ops.contains(name.toLowerCase(Locale.ROOT));
        String ip = Bukkit.getIp();
        StandInEntity.call(new PlayerLoginEvent(p, (ip == null || ip.isEmpty() ? "localhost" : ip) + ":" + Bukkit.getPort()));
        // The login event's result is never read, so a player whom a plugin disallows in
        // PlayerLoginEvent still joins here, unlike a real server, which refuses the login and
        // never fires PlayerJoinEvent.
        p.online = true;
        world.join(p);
        players.put(name.toLowerCase(Locale.ROOT), p);
        StandInEntity.call(new PlayerJoinEvent(p));
        StandInServer.print(name + " joined the game at " + place(p.getLocation()) + " in " + world.getName()
                + " (uuid " + p.getUniqueId() + ")");
    }

    private void quit(StandInPlayer p) {
        StandInEntity.call(new PlayerQuitEvent(p));
        p.leaveVehicle();
        p.eject();
        p.online = false;
        p.removed = true;
        world.forget(p);
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        StandInServer.print(p.getName() + " left the game");
    }

    private void op(String name) {
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Name the player");
        }
        ops.add(name.toLowerCase(Locale.ROOT));
        StandInPlayer p = players.get(name.toLowerCase(Locale.ROOT));
        if (p != null) {
            p.op = true;
        }
        StandInServer.print("Made " + name + " a server operator");
    }

    private void as(String args) {
        String[] parts = args.split("\\s+", 2);
        StandInPlayer p = online(parts[0]);
        if (parts.length < 2) {
            throw new IllegalArgumentException("Give the command line");
        }
        String line = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
        StandInServer.print(p.getName() + " issued server command: /" + line);
        server.dispatch(p, line);
    }

    private void tp(String args) {
        String[] a = args.split("\\s+");
        StandInPlayer p = online(a[0]);
        if (a.length != 4 && a.length != 6) {
            throw new IllegalArgumentException("Give X Y Z, and optionally YAW PITCH");
        }
        Location to = new Location(world, Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                a.length == 6 ? Float.parseFloat(a[4]) : p.yaw, a.length == 6 ? Float.parseFloat(a[5]) : p.pitch);
        if (!p.teleport(to)) {
            StandInServer.print(p.getName() + " cannot be teleported while something rides them");
            return;
        }
        StandInServer.print("Teleported " + p.getName() + " to " + place(p.getLocation()) + " (yaw " + fmt(p.yaw)
                + ", pitch " + fmt(p.pitch) + ")");
    }

    /** Turns the player's eyes to the point. */
    private void look(String args) {
        String[] a = args.split("\\s+");
        StandInPlayer p = online(a[0]);
        if (a.length != 4) {
            throw new IllegalArgumentException("Give X Y Z");
        }
        Location eye = p.getEyeLocation();
        double dx = Double.parseDouble(a[1]) - eye.getX();
        double dy = Double.parseDouble(a[2]) - eye.getY();
        double dz = Double.parseDouble(a[3]) - eye.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz)));
        p.setRotation(yaw, pitch);
        StandInServer.print(p.getName() + " looks at " + fmt(Double.parseDouble(a[1])) + " " + fmt(Double.parseDouble(a[2]))
                + " " + fmt(Double.parseDouble(a[3])) + " (yaw " + fmt(p.yaw) + ", pitch " + fmt(p.pitch) + ")");
    }

    /** What the player's look hits within reach: the entity and the hit point, or null. */
    private Object[] pick(StandInPlayer p) {
        Location eye = p.getEyeLocation();
        Vector d = eye.getDirection();
        StandInEntity best = null;
        double bestT = REACH;
        for (StandInEntity e : world.entities()) {
            if (e == p || !e.pickable() || !e.isValid() || rides(p, e)) {
                continue;
            }
            double half = e.getWidth() / 2;
            double[] min = {e.x - half, e.y, e.z - half};
            double[] max = {e.x + half, e.y + e.getHeight(), e.z + half};
            double[] o = {eye.getX(), eye.getY(), eye.getZ()};
            double[] v = {d.getX(), d.getY(), d.getZ()};
            double near = 0;
            double far = bestT;
            for (int i = 0; i < 3 && near <= far; i++) {
                if (Math.abs(v[i]) < 1e-9) {
                    if (o[i] < min[i] || o[i] > max[i]) {
                        near = far + 1;
                    }
                    continue;
                }
                double t1 = (min[i] - o[i]) / v[i];
                double t2 = (max[i] - o[i]) / v[i];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far) {
                best = e;
                bestT = near;
            }
        }
        if (best == null) {
            return null;
        }
        Vector at = new Vector(eye.getX() + d.getX() * bestT - best.x, eye.getY() + d.getY() * bestT - best.y,
                eye.getZ() + d.getZ() * bestT - best.z);
        return new Object[] {best, at};
    }

    /** Whether the entity is one the player rides (a player cannot click its own mount). */
    private static boolean rides(StandInPlayer p, StandInEntity e) {
        for (Entity v = p.getVehicle(); v != null; v = v.getVehicle()) {
            if (v == e) {
                return true;
            }
        }
        return false;
    }

    /**
     * A right click as the client sends it, hand by hand: on the entity looked at, the interact-at
     * and interact events (an interaction box takes the click; anything else lets the hand's item
     * be used too and the off hand try next); holding an item, its use on the air.
     */
    private void rightClick(StandInPlayer p) {
        Object[] hit = pick(p);
        StandInEntity e = hit == null ? null : (StandInEntity) hit[0];
        StringBuilder what = new StringBuilder(p.getName() + " right-clicked ");
        what.append(e == null ? "the air" + (p.getInventory().getItemInMainHand().getType().isAir() && p.getEquipment().getItem(EquipmentSlot.OFF_HAND).getType().isAir() ? " with empty hands: nothing happens" : "") : kind(e) + " #" + e.id + " at " + fmt(((Vector) hit[1]).getX()) + ","
                + fmt(((Vector) hit[1]).getY()) + "," + fmt(((Vector) hit[1]).getZ()));
        for (EquipmentSlot hand : List.of(EquipmentSlot.HAND, EquipmentSlot.OFF_HAND)) {
            ItemStack held = p.getEquipment().getItem(hand);
            if (e != null) {
                StandInEntity.call(new PlayerInteractAtEntityEvent(p, e, (Vector) hit[1], hand));
                StandInEntity.call(new PlayerInteractEntityEvent(p, e, hand));
                what.append(hand == EquipmentSlot.HAND ? "" : ", then with the off hand");
                if (e instanceof Interaction) {
                    break;
                }
            }
            if (!held.getType().isAir()) {
                StandInEntity.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, held, hand));
                what.append(", using ").append(item(held)).append(hand == EquipmentSlot.HAND ? "" : " in the off hand");
            }
        }
        StandInServer.print(what.toString());
    }

    /** A left click: an attack on the entity looked at, else a click on the air; then the arm swings. */
    private void leftClick(StandInPlayer p) {
        Object[] hit = pick(p);
        ItemStack held = p.getInventory().getItemInMainHand();
        if (hit != null) {
            StandInEntity e = (StandInEntity) hit[0];
            StandInServer.print(p.getName() + " attacks " + kind(e) + " #" + e.id);
            if (e instanceof StandInLiving l) {
                // Every attack deals a fixed 1.0 whatever the main hand holds, unlike a real
                // server, which adds the held weapon's attack damage and its enchantments to the
                // player's base damage.
                l.hurt(1.0, p, DamageCause.ENTITY_ATTACK);
            } else {
                StandInEntity.call(new EntityDamageByEntityEvent(p, e, DamageCause.ENTITY_ATTACK, 1.0));
            }
        } else {
            StandInServer.print(p.getName() + " left-clicked the air"
                    + (held.getType().isAir() ? "" : " holding " + item(held)));
            StandInEntity.call(new PlayerInteractEvent(p, Action.LEFT_CLICK_AIR, held, EquipmentSlot.HAND));
        }
        StandInEntity.call(new PlayerAnimationEvent(p, PlayerAnimationType.ARM_SWING));
    }

    private void keys(String args) {
        String[] a = args.split("\\s+", 2);
        StandInPlayer p = online(a[0]);
        p.keys = StandInPlayer.Keys.parse(a.length < 2 ? "" : a[1]);
        StandInServer.print(p.getName() + " holds " + p.keys);
    }

    private void inventory(StandInPlayer p) {
        boolean any = false;
        StandInPlayer.Inventory inv = (StandInPlayer.Inventory) p.getInventory();
        for (int i = 0; i < inv.slots.length; i++) {
            if (inv.slots[i] != null) {
                any = true;
                StandInServer.print(p.getName() + " slot " + i + (i == inv.getHeldItemSlot() ? " (held)" : "") + ": "
                        + item(inv.slots[i]));
            }
        }
        if (!any) {
            StandInServer.print(p.getName() + "'s inventory is empty");
        }
    }

    private void entities() {
        List<StandInEntity> all = world.entities();
        for (StandInEntity e : all) {
            StandInServer.print(e.line());
        }
        StandInServer.print(all.size() + " entities in " + world.getName());
    }

    /** A number as the console shows it: at most three decimals, no trailing zeros. */
    static String fmt(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) {
            return String.valueOf(v);
        }
        String s = BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return s.equals("-0") ? "0" : s;
    }

    static String place(Location at) {
        return fmt(at.getX()) + " " + fmt(at.getY()) + " " + fmt(at.getZ());
    }

    /** {@code paper x1 custom_model_data=3 item_model=ns:key data={...}}. */
    static String item(ItemStack stack) {
        if (stack == null) {
            return "nothing";
        }
        String meta = stack.hasItemMeta() ? " " + stack.getItemMeta() : "";
        return stack.getType().name().toLowerCase(Locale.ROOT) + " x" + stack.getAmount() + meta;
    }

    static String kind(Entity e) {
        return e.getType().name().toLowerCase(Locale.ROOT);
    }
}
