/*
 * Decides whether and how to push the built pack to each online player, and remembers per player
 * the hash last delivered. Join and quit events keep a per-player map up to date. sendTo,
 * resendAll and syncAll all lead into sendNow, which checks config, competing pack plugins, pack
 * content and address before calling either the reflected stacking methods or setResourcePack.
 * Later calls compare against that map: syncAll uses it to pick who needs the pack or needs it
 * taken back, and isSent reports from it. start must run before events arrive; stop drops both the
 * listener and the map.
 */
package dev.zenlenix.bench.pack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Sends the built pack to players. Where the server offers the UUID-carrying resource pack methods the
 * pack is added alongside others and removed by its id; otherwise it falls back to
 * {@link Player#setResourcePack}, and if another pack plugin is present it sends nothing and logs one
 * warning per plugin telling the operator to merge.
 * <p>
 * Joining players are sent the pack a tick after {@link PlayerJoinEvent}, not on it.
 */
public final class PackSender implements Listener {

    /** The id stamped on every pack this sends. */
    public static final UUID PACK_ID = UUID.nameUUIDFromBytes("hyperbench".getBytes(StandardCharsets.UTF_8));

    /**
     * Plugins whose presence means another pack is being sent; they only block sending when packs
     * cannot stack.
     */
    private static final String[] OTHER_PACK_PLUGINS = {"ItemsAdder", "Oraxen", "Nexo"};

    //-- Paper's UUID-carrying resource pack methods, looked up once; null where the server lacks them.

    private static final Method ADD_PACK = method("addResourcePack", UUID.class, String.class, byte[].class, String.class, boolean.class);
    /**
     * Both are looked up reflectively so the class still loads on servers without them; a null
     * ADD_PACK selects the setResourcePack path in sendNow.
     */
    private static final Method REMOVE_PACK = method("removeResourcePack", UUID.class);

    private final Plugin plugin;
    private final PackHost host;
    private final Supplier<BuiltPack> pack;
    private final Consumer<String> log;

    /** player id -> the hash of the pack last sent to them. */
    private final Map<UUID, String> sent = new ConcurrentHashMap<>();

    /** While this reports true, nothing is sent. */
    private BooleanSupplier holding = () -> false;

    /** The {@code sent} marker for a player whose pack is known to be out of date. */
    static final String OUTDATED = "";

    /** One warning per offending plugin per run rather than one per player who joins. */
    private final Set<String> loggedPlugins = ConcurrentHashMap.newKeySet();

    /** One warning about having no address to send the pack from, rather than one per player. */
    private final AtomicBoolean loggedNoAddress = new AtomicBoolean();

    public PackSender(Plugin plugin, PackHost host, Supplier<BuiltPack> pack, Consumer<String> log) {
        this.plugin = plugin;
        this.host = host;
        this.pack = pack;
        this.log = log;
    }

    /**
     * While this reports true, players are not sent the pack; a resend during that time marks players
     * who already had a pack as outdated instead.
     */
    public void holdWhile(BooleanSupplier holding) {
        // Replaces any earlier supplier. It is asked once per player in resendAll and before each
        // send made through send, but the sends made by syncAll do not consult it.
        this.holding = holding;
    }

    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void stop() {
        HandlerList.unregisterAll(this);
        // Once the map is cleared, every online player counts as never sent, so a later syncAll
        // would send to all of them.
        sent.clear();
    }

    //-- Capability decisions.

    /** Whether Paper exposes the UUID resource pack methods at all. */
    static boolean multiPackSupported() {
        // Only ADD_PACK is checked; REMOVE_PACK is tested separately wherever it is used.
        return ADD_PACK != null;
    }

    /**
     * Whether to send a pack at all.
     *
     * @param sendSetting {@code pack.send} from the config
     * @param multiPackClientsSupported whether packs can be stacked
     * @param otherPackPlugins plugins present that send their own pack
     */
    static boolean shouldSend(boolean sendSetting, boolean multiPackClientsSupported, Set<String> otherPackPlugins) {
        if (!sendSetting) return false;
        // For example, sending enabled with one pack plugin present sends only when packs stack;
        // with none present it sends either way.
        return multiPackClientsSupported || otherPackPlugins.isEmpty();
    }

    /** Whether a built pack is worth sending. */
    static boolean hasContent(BuiltPack pack) {
        return pack != null && pack.hasContent();
    }

    /** The hex {@code sha1} as the byte array Bukkit's send takes. */
    static byte[] hexToBytes(String hex) {
        // Each byte takes two hex digits, so an odd length can't be split; "1f" gives one byte
        // with hi 1 and lo 15, so 31.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd-length hex: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for anything outside base 16, and it accepts both upper
            // and lower case digits.
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // Values above 127 wrap on the cast, so "ff" gives 255 and is stored as the byte -1.
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }

    //-- Sending.

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player captured at join may have quit during the delay, so the online check
            // skips them.
            if (p.isOnline()) sendTo(p);
        }, 1L);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Forgetting the hash means a rejoining player is treated as never sent and gets the pack
        // again.
        sent.remove(e.getPlayer().getUniqueId());
    }

    /** Send the current pack to one player, unless they already have it. */
    public void sendTo(Player p) {
        // With replace false, sendNow skips players whose stored hash already matches the current
        // one.
        send(p, false);
    }

    /** Push the pack to everyone online, replacing what they had. */
    public void resendAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // The hold is read again for every player. computeIfPresent only marks players who
            // already have an entry; a player never sent keeps no entry and still counts as
            // wanting the pack.
            if (holding.getAsBoolean()) {
                //-- Mark them outdated so a later sync sends them the pack again.
                sent.computeIfPresent(p.getUniqueId(), (id, had) -> OUTDATED);
            } else {
                // With replace true, sendNow skips its same-hash check and, where packs stack,
                // removes the old copy first.
                send(p, true);
            }
        }
    }

    /**
     * Reconcile every online player with the current pack: players who want it are sent it, and when
     * there is no pack, players served from this server's own address have it removed.
     */
    public void syncAll() {
        BuiltPack current = pack.get();
        boolean content = hasContent(current);
        if (content && current.sha1().isEmpty()) {
            //-- No hash yet; nothing to reconcile against.
            return;
        }
        // Read once, so every player in this pass is judged against the same hosting mode.
        boolean external = host.external();

        for (Player p : Bukkit.getOnlinePlayers()) {
            String had = sent.get(p.getUniqueId());
            if (content) {
                if (wantsPack(had, current.sha1(), external)) {
                    // A non-null had makes this a replacement, so a stacked old copy is removed
                    // before the new one goes on. This calls sendNow directly, so the hold set
                    // through holdWhile is not consulted here.
                    sendNow(p, had != null);
                }
                continue;
            }
            if (external || had == null || REMOVE_PACK == null) {
                //-- Nothing this server can take back.
                continue;
            }
            // The entry is dropped before the removal call, so it is gone even when that call
            // fails and is only logged.
            sent.remove(p.getUniqueId());
            try {
                invoke(REMOVE_PACK, p, PACK_ID);
            } catch (RuntimeException | ReflectiveOperationException ex) {
                log.accept("Could not take the pack from " + p.getName() + " (" + ex.getMessage() + ")");
            }
        }
    }

    /**
     * Whether an online player should be sent the pack now. A player who never had one always does; one
     * holding a different pack does when the host is not external, or when their pack is marked outdated.
     */
    static boolean wantsPack(String had, String sha1, boolean external) {
        // Traced: had null gives true; had "abc" against sha1 "def" gives true on a local host,
        // but on an external host only when had is the OUTDATED marker.
        return had == null || (!had.equals(sha1) && (!external || had.equals(OUTDATED)));
    }

    /** Whether {@code p} was sent the current pack. */
    public boolean isSent(Player p) {
        BuiltPack current = pack.get();
        // A missing entry, an OUTDATED marker, an older hash, or a pack without content all give
        // false.
        return hasContent(current) && current.sha1().equals(sent.get(p.getUniqueId()));
    }

    private void send(Player p, boolean replace) {
        // The hold is checked here and nowhere in sendNow itself.
        if (holding.getAsBoolean()) return;
        sendNow(p, replace);
    }

    private void sendNow(Player p, boolean replace) {
        FileConfiguration cfg = plugin.getConfig();
        boolean enabled = cfg.getBoolean("pack.send", true);
        // The plugins are looked up again on every send, so the result follows which of them are
        // present at that moment.
        Set<String> others = presentOtherPackPlugins();

        if (!shouldSend(enabled, multiPackSupported(), others)) {
            // With pack.send switched off nothing is logged; the warnings only cover sending that
            // was wanted but blocked.
            if (enabled) {
                for (String name : others) {
                    // add is true only the first time a name goes in, so each plugin is warned
                    // about once for the life of this sender.
                    if (loggedPlugins.add(name)) {
                        log.accept(name + " sends its own resource pack and this server's version cannot stack packs; " +
                                "merge plugins/HyperBench/pack.zip into it.");
                    }
                }
            }
            return;
        }

        BuiltPack current = pack.get();
        if (!hasContent(current)) {
            //-- Nothing to serve, so nothing is sent.
            return;
        }
        // Only non-replacing sends stop here; resendAll and syncAll replacements pass replace true
        // and always go on.
        if (!replace && current.sha1().equals(sent.get(p.getUniqueId()))) {
            return;
        }
        String url = host.urlFor(p);
        if (url == null) {
            //-- No address is known; warn once.
            if (loggedNoAddress.compareAndSet(false, true)) {
                log.accept("No address is known to send the pack from; set pack.host or pack.url in config.yml.");
            }
            return;
        }

        String prompt = cfg.getString("pack.prompt", "");
        // An empty configured prompt is passed on as null instead of an empty string.
        if (prompt != null && prompt.isEmpty()) prompt = null;
        boolean required = cfg.getBoolean("pack.required", false);
        // The hex hash must have even length and contain only hex digits, as hexToBytes requires.
        byte[] hash = hexToBytes(current.sha1());

        try {
            if (multiPackSupported()) {
                // Both reflected calls use the same PACK_ID, which is how the removal finds the
                // earlier copy.
                if (replace && REMOVE_PACK != null) {
                    //-- Remove the old one first so two copies are not stacked.
                    invoke(REMOVE_PACK, p, PACK_ID);
                }
                invoke(ADD_PACK, p, PACK_ID, url, hash, prompt, required);
            } else {
                // This path carries no id, so there is nothing to remove first.
                p.setResourcePack(url, hash, prompt, required);
            }
            // The hash is recorded only after the call returns, so a failed send leaves the
            // previous entry in place.
            sent.put(p.getUniqueId(), current.sha1());
        } catch (RuntimeException | ReflectiveOperationException ex) {
            log.accept("Could not send the pack to " + p.getName() + " (" + ex.getMessage() + ")");
        }
    }

    private static Set<String> presentOtherPackPlugins() {
        Set<String> present = new LinkedHashSet<>();
        for (String name : OTHER_PACK_PLUGINS) {
            // LinkedHashSet keeps the listed order, so the warnings come out in that order.
            if (Bukkit.getPluginManager().getPlugin(name) != null) present.add(name);
        }
        return present;
    }

    /** Call a reflected Bukkit method, unwrapping the target's runtime failure. */
    private static void invoke(Method m, Player p, Object... args) throws ReflectiveOperationException {
        try {
            m.invoke(p, args);
        } catch (InvocationTargetException e) {
            //-- Rethrow the target's own runtime exception rather than the wrapper.
            // Unwrapping lets callers catch the target's RuntimeException directly; a checked
            // cause stays wrapped and surfaces as a ReflectiveOperationException.
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw e;
        }
    }

    private static Method method(String name, Class<?>... types) {
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter types.
            return Player.class.getMethod(name, types);
        } catch (NoSuchMethodException | RuntimeException e) {
            // A missing method yields null instead of failing while the class initialises.
            return null;
        }
    }
}
