/*
 * Stand-in for a Minecraft server: a player (a living entity and a command sender) with an
 * inventory, held keys, operator status, the entities shown to it, and the resource packs, sounds,
 * particles and messages sent to it printed as lines.
 */
package standin.server.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import standin.server.StandInServer;

/** A player of the stand-in world. */
public final class StandInPlayer extends StandInLiving implements Player {
    private final String name;
    private final Inventory inventory = new Inventory();
    private final Set<UUID> shown = new HashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    boolean online;
    boolean op;
    Keys keys = Keys.NONE;

    StandInPlayer(StandInWorld world, Location at, String name) {
        // This is always the UUID an offline-mode server derives from the name. An online-mode
        // server uses the account's own UUID instead.
        super(world, at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                20, 0.6);
        this.name = name;
        setEquipment(new Equipment() {
            @Override
            public ItemStack getItem(EquipmentSlot slot) {
                return slot == EquipmentSlot.HAND ? inventory.getItemInMainHand() : super.getItem(slot);
            }

            @Override
            public void setItem(EquipmentSlot slot, ItemStack item) {
                if (slot == EquipmentSlot.HAND) {
                    inventory.setItemInMainHand(item);
                } else {
                    super.setItem(slot, item);
                }
            }
        });
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    double baseHeight() {
        return 1.8;
    }

    @Override
    double baseWidth() {
        return 0.6;
    }

    /** The client moves a player; the server does not. */
    @Override
    boolean physics() {
        return false;
    }

    @Override
    public double getEyeHeight() {
        // Only the standing height is used, so a held sneak key does not lower it to 1.27 as it
        // would on a real server.
        return 1.62 * scale();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        StandInServer.print("[to " + name + "] " + ChatColor.stripColor(message));
    }

    /** Operators have every permission; others those the plugins give everyone. */
    @Override
    public boolean hasPermission(String permission) {
        // An operator gets true for every node here, even one whose default is not-op, which a
        // real server denies to operators.
        return op || StandInServer.get().permitted(permission, false);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    /** A player cannot be removed; the server logs the attempt. */
    @Override
    public void remove() {
        StandInServer.print("[world] a plugin tried to remove player " + name);
    }

    /** Death does not remove a player: it comes back at spawn with full health. */
    @Override
    void die() {
        // A plain EntityDeathEvent with no drops is called, and the player respawns at once. A
        // real server fires a PlayerDeathEvent, and later a respawn event, which listeners here
        // never receive.
        call(new org.bukkit.event.entity.EntityDeathEvent(this, new java.util.ArrayList<>(), 0));
        StandInServer.print("[world] " + name + " died and respawns at spawn");
        setHealth(20);
        teleport(world.getSpawnLocation());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
        shown.add(entity.getUniqueId());
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        shown.remove(entity.getUniqueId());
        hidden.add(entity.getUniqueId());
    }

    @Override
    public boolean canSee(Entity entity) {
        return entity.isVisibleByDefault() ? !hidden.contains(entity.getUniqueId())
                : shown.contains(entity.getUniqueId());
    }

    @Override
    public void playSound(Location at, String sound, SoundCategory category, float volume, float pitch) {
        StandInServer.print("[sound to " + name + "] " + sound + " at " + WorldHost.place(at) + " ("
                + category.name().toLowerCase() + ", volume " + WorldHost.fmt(volume) + ", pitch " + WorldHost.fmt(pitch) + ")");
    }

    @Override
    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        StandInWorld.checkParticle(particle);
        StandInServer.print("[particle to " + name + "] " + particle.getKey() + " x" + count + " at "
                + WorldHost.place(at));
    }

    @Override
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        StandInServer.print("[pack to " + name + "] set " + pack(url, hash, prompt, force));
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        StandInServer.print("[pack to " + name + "] add " + id + " " + pack(url, hash, prompt, force));
    }

    @Override
    public void removeResourcePack(UUID id) {
        StandInServer.print("[pack to " + name + "] remove " + id);
    }

    private static String pack(String url, byte[] hash, String prompt, boolean force) {
        if (url == null) {
            throw new IllegalArgumentException("Resource pack URL cannot be null");
        }
        if (hash != null && hash.length != 20) {
            throw new IllegalArgumentException("Resource pack hash should be 20 bytes long but was " + hash.length);
        }
        return url + " sha1 " + (hash == null ? "none" : HexFormat.of().formatHex(hash)) + " prompt "
                + (prompt == null ? "none" : "\"" + ChatColor.stripColor(prompt) + "\"") + " required " + force;
    }

    @Override
    public Input getCurrentInput() {
        return keys;
    }

    @Override
    String describe() {
        return name + (online ? "" : " offline") + (op ? " op" : "") + " " + super.describe();
    }

    /** The keys a player holds. */
    record Keys(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean sneak,
                boolean sprint) implements Input {
        static final Keys NONE = new Keys(false, false, false, false, false, false, false);

        /** {@code forward+left}, or {@code none}. */
        static Keys parse(String text) {
            Set<String> names = new HashSet<>(java.util.Arrays.asList(text.trim().toLowerCase().split("\\+")));
            names.remove("none");
            Keys k = new Keys(names.remove("forward"), names.remove("backward"), names.remove("left"),
                    names.remove("right"), names.remove("jump"), names.remove("sneak"), names.remove("sprint"));
            names.remove("");
            if (!names.isEmpty()) {
                throw new IllegalArgumentException("unknown keys " + names
                        + "; known: forward, backward, left, right, jump, sneak, sprint, none");
            }
            return k;
        }

        @Override
        public boolean isForward() {
            return forward;
        }

        @Override
        public boolean isBackward() {
            return backward;
        }

        @Override
        public boolean isLeft() {
            return left;
        }

        @Override
        public boolean isRight() {
            return right;
        }

        @Override
        public boolean isJump() {
            return jump;
        }

        @Override
        public boolean isSneak() {
            return sneak;
        }

        @Override
        public boolean isSprint() {
            return sprint;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            String[] n = {"forward", "backward", "left", "right", "jump", "sneak", "sprint"};
            boolean[] on = {forward, backward, left, right, jump, sneak, sprint};
            for (int i = 0; i < n.length; i++) {
                if (on[i]) {
                    b.append(b.length() == 0 ? "" : "+").append(n[i]);
                }
            }
            return b.length() == 0 ? "none" : b.toString();
        }
    }

    /** 36 slots, the first nine the hotbar; the first slot is held. */
    static final class Inventory implements PlayerInventory {
        /**
         * Only the 36 storage slots exist; a real player inventory also has armour and off-hand
         * slots.
         */
        final ItemStack[] slots = new ItemStack[36];
        /**
         * The held slot is fixed at 0, whereas a real inventory follows the hotbar slot the player
         * selects.
         */
        private final int held = 0;

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int i = 0; i < items.length; i++) {
                ItemStack item = items[i];
                int amount = item.getAmount();
                int max = item.getMaxStackSize();
                for (int s = 0; s < slots.length && amount > 0; s++) {
                    if (slots[s] != null && slots[s].isSimilar(item) && slots[s].getAmount() < max) {
                        int move = Math.min(amount, max - slots[s].getAmount());
                        slots[s].setAmount(slots[s].getAmount() + move);
                        amount -= move;
                    }
                }
                for (int s = 0; s < slots.length && amount > 0; s++) {
                    if (slots[s] == null) {
                        slots[s] = item.clone();
                        slots[s].setAmount(Math.min(amount, max));
                        amount -= slots[s].getAmount();
                    }
                }
                if (amount > 0) {
                    ItemStack rest = item.clone();
                    rest.setAmount(amount);
                    left.put(i, rest);
                }
            }
            return left;
        }

        @Override
        public ItemStack getItem(int slot) {
            return slots[slot];
        }

        @Override
        public ItemStack getItemInMainHand() {
            return slots[held] == null ? new ItemStack(Material.AIR) : slots[held];
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            slots[held] = item == null || item.getType().isAir() ? null : item.clone();
        }

        @Override
        public int getHeldItemSlot() {
            return held;
        }
    }
}
