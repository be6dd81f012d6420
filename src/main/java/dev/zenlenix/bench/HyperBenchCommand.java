/*
 * Handles the admin command for a Bukkit server: raw arguments are parsed into a Parsed record,
 * then dispatched to one private handler per subcommand, each reading state from the plugin
 * (library, current pack, model registry, pack sender, host). The static helpers (parse, filter,
 * complete, spawnOffset, facingYaw, countBones, summary, listDetails) take only plain inputs, so
 * they can be exercised without a running server. onCommand always checks the permission first,
 * then parses, then dispatches. Any RuntimeException from a handler becomes a one-line red message
 * to the sender and a warning in the log, and the command still returns true.
 */
package dev.zenlenix.bench;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.anim.PlayMode;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.MeshVoxelizer;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelFormat;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.bench.script.ModelItemListener;
import dev.zenlenix.bench.world.Driving;
import dev.zenlenix.bench.world.Items;
import dev.zenlenix.bench.world.KeptModels;
import dev.zenlenix.bench.world.ModelInstance;
import dev.zenlenix.bench.world.ModelItems;
import dev.zenlenix.runtime.ItemValue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The admin command: {@code /hyperbench reload|list|spawn|pack|place|removenearest|kept|give}, tab-completed,
 * plus the console-only test drivers {@code testdrive} and {@code testitem}.
 *
 * {@code reload} rebuilds the library and resends the pack to every connected player when it changed;
 * {@code list} shows models, their format and animations; {@code spawn} places a model a few blocks in front
 * of the player and can loop one of its animations; {@code pack} reports what the resource pack holds and
 * where it is served from. Hidden behind the {@code hyperbench.admin} permission; a failing subcommand is
 * reported to the sender and logged instead of thrown.
 */
public final class HyperBenchCommand implements CommandExecutor, TabCompleter {
    /**
     * The order here is the order shown in the usage line, the unknown-subcommand error and tab
     * completion. The two test drivers are left out on purpose; parse accepts them by separate
     * checks.
     */
    static final List<String> SUBCOMMANDS =
            List.of("reload", "list", "spawn", "pack", "place", "removenearest", "kept", "give");

    /** Console-only (no tab entry): holds driving keys for a number of ticks. */
    static final String TEST_DRIVE = "testdrive";

    /** Console-only (no tab entry): fires a model-item script event by hand. */
    static final String TEST_ITEM = "testitem";

    /** Blocks: {@code removenearest} only takes models within this reach. */
    static final double NEAREST_REACH = 10.0;

    /** The single admin permission guarding every subcommand and tab completion. */
    static final String PERMISSION = "hyperbench.admin";

    /** Blocks straight ahead of the admin at which a spawned model appears. */
    static final double SPAWN_DISTANCE = 3.0;

    /**
     * The only source of state. Every handler asks it for the library, pack and registry on each
     * call, so the handlers see whatever a reload has swapped in.
     */
    private final HyperBenchPlugin plugin;

    public HyperBenchCommand(HyperBenchPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A command line, parsed: {@code error} on bad input. {@code spawn} keeps its model and optional
     * animation; {@code place} its model and optional id in {@code animation}; {@code testdrive} its keys in
     * {@code model} and the optional tick budget in {@code animation}; {@code give} its model, the optional
     * player in {@code animation} and the base item in {@code extra}; {@code testitem} the event kind in
     * {@code model}, the model in {@code animation} and the base item in {@code extra}.
     */
    record Parsed(String sub, String model, String animation, String error, String extra) {
        /**
         * Every subcommand except give and testitem uses this form, which leaves extra null.
         */
        Parsed(String sub, String model, String animation, String error) {
            this(sub, model, animation, error, null);
        }

        /**
         * An error record has a null sub, so callers must check error() before switching on sub();
         * a switch on a null string would throw.
         */
        static Parsed error(String message) {
            return new Parsed(null, null, null, message);
        }
    }

    /** Parses the raw arguments: empty is the usage line, anything unknown is an error, not a crash. */
    static Parsed parse(String[] args) {
        // With no arguments at all, the full subcommand list comes back as the error text, which
        // serves as the usage line.
        if (args.length == 0) {
            return Parsed.error("Use /hyperbench " + String.join("|", SUBCOMMANDS));
        }
        // The subcommand is lowercased with Locale.ROOT so "SPAWN" matches, while the error below
        // still quotes what the admin actually typed.
        String sub = args[0].toLowerCase(Locale.ROOT);
        // the test drivers are accepted but not listed among the subcommands
        if (!SUBCOMMANDS.contains(sub) && !sub.equals(TEST_DRIVE) && !sub.equals(TEST_ITEM)) {
            return Parsed.error("Unknown subcommand '" + args[0] + "'. Use " + String.join(", ", SUBCOMMANDS));
        }
        // spawn takes two or three arguments: "spawn dragon fly" gives model "dragon" and
        // animation "fly", and "spawn dragon" leaves the animation null.
        if (sub.equals("spawn")) {
            if (args.length < 2) {
                return Parsed.error("Usage: /hyperbench spawn <model> [animation]");
            }
            if (args.length > 3) {
                return Parsed.error("Too many arguments. Usage: /hyperbench spawn <model> [animation]");
            }
            return new Parsed(sub, args[1], args.length == 3 ? args[2] : null, null);
        }
        if (sub.equals("give")) {
            String usage = "Usage: /hyperbench give <model> [player] [base item]";
            // give takes two to four arguments. "give sword Alex stick" gives model "sword",
            // player "Alex" in the animation slot and base item "stick" in extra.
            if (args.length < 2 || args.length > 4) {
                return Parsed.error(args.length < 2 ? usage : "Too many arguments. " + usage);
            }
            return new Parsed(sub, args[1], args.length >= 3 ? args[2] : null, null,
                    args.length == 4 ? args[3] : null);
        }
        if (sub.equals(TEST_ITEM)) {
            String usage = "Usage: /hyperbench testitem <use|hit|swing> <model> [base item]";
            if (args.length < 3 || args.length > 4) {
                return Parsed.error(args.length < 3 ? usage : "Too many arguments. " + usage);
            }
            // Only the event kind is lowercased, so it is always exactly use, hit or swing. The
            // model name in args[2] keeps its case.
            String hook = args[1].toLowerCase(Locale.ROOT);
            if (!List.of("use", "hit", "swing").contains(hook)) {
                return Parsed.error("testitem fires use, hit or swing, not '" + args[1] + "'");
            }
            return new Parsed(sub, hook, args[2], null, args.length == 4 ? args[3] : null);
        }
        // place and testdrive have the same shape of one required and one optional argument; only
        // the usage text differs. The tick count is not checked here, so a non-number only fails
        // later, in testDrive.
        if (sub.equals("place") || sub.equals(TEST_DRIVE)) {
            // testdrive keeps its keys in model and its tick budget in animation (optional)
            String usage = sub.equals("place") ? "Usage: /hyperbench place <model> [id]"
                    : "Usage: /hyperbench testdrive <forward|back|left|right|jump|none, joined by +> [ticks]";
            if (args.length < 2 || args.length > 3) {
                return Parsed.error(args.length < 2 ? usage : "Too many arguments. " + usage);
            }
            return new Parsed(sub, args[1], args.length == 3 ? args[2] : null, null);
        }
        // reload, list, pack, removenearest and kept fall through to here and accept nothing after
        // the subcommand.
        if (args.length > 1) {
            return Parsed.error("/hyperbench " + sub + " takes no arguments");
        }
        return new Parsed(sub, null, null, null);
    }

    /** The options starting, ignoring case, with what the admin has typed so far. */
    static List<String> filter(List<String> options, String typed) {
        // An empty typed prefix matches every option, because every string starts with "". Matches
        // keep the order and case of the options list.
        String p = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String o : options) {
            if (o.toLowerCase(Locale.ROOT).startsWith(p)) out.add(o);
        }
        return out;
    }

    /**
     * Tab completion: subcommands first, then loaded model names for {@code spawn}, {@code place} and
     * {@code give}, then, for {@code spawn}, that model's animations. Pure over the caller's inputs, so it is
     * testable without a live server.
     */
    static List<String> complete(String[] args, List<String> modelNames, Function<String, List<String>> animationsOf) {
        // At zero or one argument the subcommand itself is being completed: "sp" gives [spawn],
        // and "" gives all eight.
        if (args.length <= 1) return filter(SUBCOMMANDS, args.length == 0 ? "" : args[0]);
        // place completes the model, then stops: the kept id is free text the admin invents
        if ((args[0].equalsIgnoreCase("place") || args[0].equalsIgnoreCase("give")) && args.length == 2) {
            return filter(modelNames, args[1]);
        }
        // Every subcommand other than spawn gets nothing past its first argument.
        if (!args[0].equalsIgnoreCase("spawn")) return List.of();
        if (args.length == 2) return filter(modelNames, args[1]);
        // The typed model name is passed on as typed; animationsOf decides whether it matches a
        // model and returns an empty list when it does not.
        if (args.length == 3) return filter(animationsOf.apply(args[1]), args[2]);
        return List.of();
    }

    /** Where a new instance goes: {@link #SPAWN_DISTANCE} blocks straight ahead, as an x/z delta. */
    static double[] spawnOffset(float playerYaw) {
        // With the Minecraft yaw convention (0 faces +z, 90 faces -x), yaw 0 gives (0, 3) and yaw
        // 90 gives about (-3, 0): three blocks straight ahead in both cases.
        double r = Math.toRadians(playerYaw);
        return new double[] {-Math.sin(r) * SPAWN_DISTANCE, Math.cos(r) * SPAWN_DISTANCE};
    }

    /**
     * The facing for a spawned model: the admin's own yaw turned through half a circle, so the model faces
     * the admin, with results above 180 wrapped down by a full turn.
     */
    static float facingYaw(float playerYaw) {
        // Java's % keeps the sign of the dividend. So yaw 0 gives 180, which stays; yaw 90 gives
        // 270, which wraps to -90; yaw -90 gives 90. Negative intermediate results such as -20
        // (from yaw -200) pass through unchanged.
        float y = (playerYaw + 180f) % 360f;
        return y > 180f ? y - 360f : y;
    }

    /** Total bones in a tree; {@code part} bones themselves count nothing, their children still count. */
    static int countBones(List<Bone> bones) {
        // Recursion depth follows the depth of the tree. A part bone with two plain child bones
        // adds 0 + 2, so the total for that subtree is 2.
        int n = 0;
        for (Bone b : bones) {
            n += (b.part() ? 0 : 1) + countBones(b.children());
        }
        return n;
    }

    /** {@code 1 model} / {@code 3 models}: the one plural rule every line uses. */
    static String plural(int n, String one) {
        // Only exactly 1 takes the singular: plural(0, "model") is "0 models".
        return n + " " + one + (n == 1 ? "" : "s");
    }

    /**
     * The one-line summary {@code reload} sends back: what actually loaded, and whether the pack changed
     * and was resent.
     */
    static String summary(int models, int bones, int animations, boolean packChanged, boolean hasPack) {
        // A missing pack takes precedence, so with no pack the changed flag is not reported. For
        // example, summary(2, 5, 1, true, true) gives "Reloaded: 2 models, 5 bones, 1 animation;
        // pack changed and resent."
        String pack = !hasPack
                ? "no pack (no models)"
                : packChanged ? "pack changed and resent" : "pack unchanged";
        return "Reloaded: " + plural(models, "model") + ", " + plural(bones, "bone") + ", "
                + plural(animations, "animation") + "; " + pack + ".";
    }

    /** One list line's detail: format, bone count, animation count, and the mesh voxelizer note. */
    static String listDetails(Model m, MeshVoxelizer.Report meshes) {
        String out = formatName(m.format()) + ", " + plural(countBones(m.rootBones()), "bone") + ", "
                + plural(m.animations().size(), "animation");
        // A null note means the voxelizer has nothing to add, and the line ends after the
        // animation count.
        String note = meshes.listNote();
        return note == null ? out : out + ", " + note;
    }

    static String formatName(ModelFormat f) {
        // An exhaustive switch expression over the enum with no default: a new ModelFormat
        // constant makes this fail to compile until it gets a case here.
        return switch (f) {
            case GENERIC -> "Generic";
            case MODDED_ENTITY -> "Modded Entity";
            case BEDROCK_ENTITY -> "Bedrock Entity";
            case BEDROCK_BLOCK -> "Bedrock Block";
            case JAVA_BLOCK -> "Java Block/Item";
        };
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission is checked before parsing, so a sender without it never sees usage text
        // or the list of subcommands.
        if (!sender.hasPermission(PERMISSION)) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to use /hyperbench.");
            return true;
        }
        Parsed p = parse(args);
        // Bad input stops here, before the switch, because error records carry a null sub.
        if (p.error() != null) {
            sender.sendMessage(ChatColor.RED + p.error());
            return true;
        }
        try {
            // parse only lets through the listed subcommands and the two drivers, so the default
            // only catches a subcommand added to the list without a case here.
            switch (p.sub()) {
                case "reload" -> reload(sender);
                case "list" -> list(sender);
                case "spawn" -> spawn(sender, p);
                case "pack" -> pack(sender);
                case "place" -> place(sender, p);
                case "removenearest" -> removeNearest(sender);
                case "kept" -> kept(sender);
                case TEST_DRIVE -> testDrive(sender, p);
                case "give" -> give(sender, p);
                case TEST_ITEM -> testItem(sender, p);
                default -> sender.sendMessage(ChatColor.RED + "Unknown subcommand " + p.sub());
            }
        } catch (RuntimeException e) {
            // String.valueOf turns a null message into "null". The regex collapses each line break
            // and the whitespace around it into one space, so the chat shows one line while the
            // log keeps the full exception text.
            sender.sendMessage(ChatColor.RED + "/hyperbench " + p.sub() + " failed: "
                    + String.valueOf(e.getMessage()).replaceAll("\\s*[\\r\\n]+\\s*", " "));
            plugin.getLogger().warning("/hyperbench " + p.sub() + " failed: " + e);
        }
        return true;
    }

    /**
     * The order of steps is: reread settings, rebuild, apply host settings, always reload scripts,
     * then send or sync the pack, report the totals and warn about the interval.
     */
    private void reload(CommandSender sender) {
        // reread config.yml before rebuilding
        plugin.reloadSettings();
        boolean changed;
        boolean hostChanged;
        // scripts are reloaded in the finally block, so they are reloaded even when the rebuild throws
        try {
            // If rebuild throws, applyHostSettings never runs and neither flag is assigned, so the
            // catch must return before the flags are read below.
            changed = plugin.rebuild();
            hostChanged = plugin.applyHostSettings();
        } catch (RuntimeException e) {
            sender.sendMessage(ChatColor.RED + "Reload failed: "
                    + String.valueOf(e.getMessage()).replaceAll("\\s*[\\r\\n]+\\s*", " ")
                    + ". The old pack is kept; models were removed and scripts are reloaded.");
            plugin.getLogger().warning("/hyperbench reload failed: " + e);
            return;
        } finally {
            ZenleNixAPI.reloadScripts();
        }
        ModelLibrary lib = plugin.library();
        BuiltPack pack = plugin.currentPack();
        boolean hasPack = pack != null && pack.hasContent();
        // a changed pack is resent to everyone connected; otherwise players are only synced
        if ((changed || hostChanged) && hasPack) {
            plugin.packSender().resendAll();
        } else if (!plugin.builds().holding()) {
            // no sync while a build is holding players for its result
            plugin.packSender().syncAll();
        }
        // Totals are read from the library as it stands after the rebuild. A null library reports
        // zero of everything.
        int models = 0, bones = 0, anims = 0;
        if (lib != null) {
            for (Model m : lib.all()) {
                models++;
                bones += countBones(m.rootBones());
                anims += m.animations().size();
            }
        }
        sender.sendMessage(ChatColor.GREEN + summary(models, bones, anims, changed || hostChanged, hasPack));
        // The running interval is compared with the configured one, which is clamped to at least 1
        // and defaults to 2. A config value of 0 therefore counts as 1. With no registry the
        // interval is 0, which never equals a configured value, so the warning always shows in
        // that case.
        int interval = plugin.models() == null ? 0 : plugin.models().interval();
        int configured = Math.max(1, plugin.getConfig().getInt("animation-interval", 2));
        if (interval != configured) {
            sender.sendMessage(ChatColor.YELLOW + "animation-interval changed to " + configured
                    + "; restart the server to apply it.");
        }
    }

    private void list(CommandSender sender) {
        ModelLibrary lib = plugin.library();
        // A null library and an empty one give the same hint.
        if (lib == null || lib.all().isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW
                    + "No models loaded. Put .bbmodel files in plugins/HyperBench/models and run /hyperbench reload.");
            return;
        }
        sender.sendMessage(ChatColor.GREEN + plural(lib.all().size(), "model") + ":");
        for (Model m : lib.all()) {
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + m.name() + ChatColor.GRAY
                    + " (" + listDetails(m, lib.meshReport(m.name())) + ")");
        }
        // The spawned-model line is skipped when the registry does not exist.
        if (plugin.models() != null) {
            sender.sendMessage(ChatColor.GRAY + "Spawned now: " + plural(plugin.models().valid().size(), "model")
                    + ", " + plugin.models().trackedEntities() + " entities tracked");
        }
    }

    private void spawn(CommandSender sender, Parsed p) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only a player can spawn a model; run it in game.");
            return;
        }
        ModelLibrary lib = plugin.library();
        // A null library is treated as having no such model rather than throwing.
        Optional<Model> model = lib == null ? Optional.empty() : lib.get(p.model());
        if (model.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "There is no model '" + p.model() + "'. Try /hyperbench list.");
            return;
        }
        Model m = model.get();
        String animation = null;
        if (p.animation() != null) {
            // findAnimation returns the declared name, so a case-insensitive match such as "FLY"
            // is played and reported as "fly".
            animation = findAnimation(m, p.animation());
            if (animation == null) {
                // The error lists the names the model does have, or says it has none.
                String have = m.animations().isEmpty()
                        ? " (it has none)."
                        : "; it has " + String.join(", ", m.animations().keySet()) + ".";
                sender.sendMessage(ChatColor.RED + m.name() + " has no animation '" + p.animation() + "'" + have);
                return;
            }
        }
        // place it SPAWN_DISTANCE blocks straight ahead of the admin, keeping their height, facing back at them
        Location at = player.getLocation();
        double[] off = spawnOffset(at.getYaw());
        Location spot = new Location(at.getWorld(), at.getX() + off[0], at.getY(),
                at.getZ() + off[1], facingYaw(at.getYaw()), 0f);
        // The spawned instance is not kept, unlike place, so nothing here records it for later
        // restarts.
        ModelInstance inst = plugin.models().spawn(m.name(), spot, null);
        if (animation != null) {
            // The animation is started on the new instance's animator in loop mode right after the
            // spawn.
            inst.animator().play(animation, PlayMode.LOOP, 1.0);
        }
        sender.sendMessage(ChatColor.GREEN + "Spawned " + m.name() + " in front of you"
                + (animation == null ? "." : ", playing " + animation + "."));
    }

    private void place(CommandSender sender, Parsed p) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only a player can place a model; run it in game.");
            return;
        }
        ModelLibrary lib = plugin.library();
        Optional<Model> model = lib == null ? Optional.empty() : lib.get(p.model());
        if (model.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "There is no model '" + p.model() + "'. Try /hyperbench list.");
            return;
        }
        Location at = player.getLocation();
        double[] off = spawnOffset(at.getYaw());
        Location spot = new Location(at.getWorld(), at.getX() + off[0], at.getY(),
                at.getZ() + off[1], facingYaw(at.getYaw()), 0f);
        // spawn first so a keep error can take the instance back: no half-kept, half-visible model
        ModelInstance inst = plugin.models().spawn(model.get().name(), spot, null);
        String id;
        try {
            // The optional id comes from the animation slot of the parsed line; the id that keep
            // returns is the one reported to the admin.
            id = plugin.models().keep(inst, p.animation());
        } catch (RuntimeException e) {
            // The instance is removed before rethrowing, so onCommand still reports the failure
            // while no unkept model stays in the world.
            inst.remove();
            throw e;
        }
        sender.sendMessage(ChatColor.GREEN + "Placed " + model.get().name() + " in front of you and kept it as '"
                + id + "'. It comes back after restarts; /hyperbench removenearest takes it away.");
    }

    private void removeNearest(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only a player can remove the nearest model; run it in game.");
            return;
        }
        // The nearest model is found first and only then checked against the reach: one 10.5
        // blocks away is refused, and one exactly 10 blocks away is taken.
        Optional<ModelInstance> near = plugin.models().nearest(player.getLocation());
        if (near.isEmpty() || near.get().location().distance(player.getLocation()) > NEAREST_REACH) {
            sender.sendMessage(ChatColor.YELLOW + "There is no model within " + (int) NEAREST_REACH + " blocks of you.");
            return;
        }
        ModelInstance i = near.get();
        // The kept id is read before discard, so the message can still name it once the instance
        // is gone.
        String id = i.keptId();
        plugin.models().discard(i);
        sender.sendMessage(ChatColor.GREEN + "Removed " + i.modelName()
                + (id == null ? "." : " and forgot kept model '" + id + "'."));
    }

    private void kept(CommandSender sender) {
        KeptModels store = plugin.models().kept();
        // The broken check comes before isEmpty, so an unreadable placed.yml is not reported as
        // having no kept models.
        if (store.broken()) {
            sender.sendMessage(ChatColor.RED + "placed.yml could not be read, so kept models are off;"
                    + " see the console.");
            return;
        }
        if (store.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No kept models. Use /hyperbench place <model>, "
                    + "or spawn model ... and keep it.");
            return;
        }
        sender.sendMessage(ChatColor.GREEN + plural(store.ids().size(), "kept model") + ":");
        for (KeptModels.Kept k : store.all()) {
            // A kept entry can exist without a live instance; live means the registry currently
            // holds a spawned model under that id.
            boolean live = plugin.models().keptModel(k.id()).isPresent();
            // Coordinates are rounded to the nearest whole block for display.
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.WHITE + k.id() + ChatColor.GRAY + " (" + k.model()
                    + " at " + Math.round(k.x()) + ", " + Math.round(k.y()) + ", " + Math.round(k.z())
                    + " in " + k.world() + "; " + (live ? "spawned" : "not spawned now") + ")");
        }
    }

    private void testDrive(CommandSender sender, Parsed p) {
        // a functional-test driver: holds the given keys for the drivers, from the console only
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "/hyperbench testdrive is for tests, from the console.");
            return;
        }
        Driving.Keys keys = Driving.Keys.parse(p.model());
        // The default is 20 ticks. Text that is not a number throws NumberFormatException, which
        // onCommand reports as a failure.
        int ticks = p.animation() == null ? 20 : Integer.parseInt(p.animation());
        // n is the number of drivers the registry reports as having held the keys.
        int n = plugin.models().testDrive(keys, ticks);
        sender.sendMessage(ChatColor.GREEN + "Test keys " + p.model() + " held for " + ticks
                + " ticks by " + plural(n, "driver") + '.');
    }

    /**
     * The model item for a model, built on the named base item when one is given.
     */
    private ItemStack modelItem(String model, String base) {
        // With no base item, from stays null and ModelItems.value receives no base.
        Object from = null;
        if (base != null) {
            Material material = Material.matchMaterial(base);
            // An unknown name, a material that is not an item, or air all throw. onCommand turns
            // that into a message such as "failed: 'foo' is not an item".
            if (material == null || !material.isItem() || material.isAir()) {
                throw new IllegalArgumentException("'" + base + "' is not an item");
            }
            // The base item is passed on under its canonical material name with a count of 1,
            // whatever spelling the admin typed.
            from = new ItemValue(material.name(), 1, null, List.of());
        }
        ItemStack stack =
                Items.whole(ModelItems.value(model, from));
        // A null stack is turned into an exception, so callers can always rely on the returned
        // stack being non-null.
        if (stack == null) throw new IllegalArgumentException("could not make the item");
        return stack;
    }

    private void give(CommandSender sender, Parsed p) {
        ModelLibrary lib = plugin.library();
        Optional<Model> model = lib == null ? Optional.empty() : lib.get(p.model());
        if (model.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "There is no model '" + p.model() + "'. Try /hyperbench list.");
            return;
        }
        // With no name given, the target is the sender when the sender is a player; the console
        // must name someone. A given name must match an online player exactly.
        Player target = p.animation() == null
                ? (sender instanceof Player self ? self : null)
                : Bukkit.getPlayerExact(p.animation());
        if (target == null) {
            sender.sendMessage(ChatColor.RED + (p.animation() == null
                    ? "Name the player: /hyperbench give <model> <player> [base item]"
                    : "There is no player '" + p.animation() + "' online."));
            return;
        }
        ItemStack stack = modelItem(model.get().name(), p.extra());
        // addItem returns whatever did not fit. Each leftover stack is dropped at the target's
        // feet.
        for (ItemStack left : target.getInventory().addItem(stack).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), left); // full inventory: drop, never lose
        }
        sender.sendMessage(ChatColor.GREEN + "Gave " + target.getName() + " model item "
                + model.get().name() + " (" + stack.getType().name().toLowerCase(Locale.ROOT) + ").");
    }

    private void testItem(CommandSender sender, Parsed p) {
        // a functional-test driver, like testdrive, from the console only
        if (sender instanceof Player) {
            sender.sendMessage(ChatColor.RED + "/hyperbench testitem is for tests, from the console.");
            return;
        }
        ModelLibrary lib = plugin.library();
        // For testitem the model name sits in the animation slot and the event kind in the model
        // slot, as parse stored them.
        Optional<Model> model = lib == null ? Optional.empty() : lib.get(p.animation());
        if (model.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "There is no model '" + p.animation() + "'.");
            return;
        }
        ItemStack stack = modelItem(model.get().name(), p.extra());
        // The count returned may be below zero; the message clamps it to 0 with Math.max.
        int ran = ModelItemListener.test(p.model(), stack);
        ItemMeta meta = stack.getItemMeta();
        // The custom model data is shown only when the item has meta that carries it; otherwise
        // the message says "none".
        String cmd = meta != null && meta.hasCustomModelData() ? String.valueOf(meta.getCustomModelData()) : "none";
        sender.sendMessage(ChatColor.GREEN + "Test " + p.model() + " with model item " + model.get().name()
                + ": " + plural(Math.max(0, ran), "script event") + " ran; item "
                + stack.getType().name().toLowerCase(Locale.ROOT) + ", model " + ModelItems.modelOf(stack)
                + ", item_model " + ModelItems.itemModel(stack) + ", custom model data " + cmd + ".");
    }

    /** A declared animation by name, exact first and then case-insensitive; {@code null} when none match. */
    private static String findAnimation(Model m, String typed) {
        // An exact match wins. Otherwise the first case-insensitive match in the key set's
        // iteration order is returned, which matters only when two names differ only in case.
        if (m.animations().containsKey(typed)) return typed;
        for (String name : m.animations().keySet()) {
            if (name.equalsIgnoreCase(typed)) return name;
        }
        return null;
    }

    private void pack(CommandSender sender) {
        BuiltPack pack = plugin.currentPack();
        // The path is the data folder's pack.zip. It is only shown when a pack with content
        // exists.
        Path zip = plugin.getDataFolder().toPath().resolve("pack.zip");
        if (pack == null || !pack.hasContent()) {
            sender.sendMessage(ChatColor.YELLOW + "No pack: there are no models, so nothing is built or served.");
            return;
        }
        sender.sendMessage(ChatColor.GREEN + "Pack file: " + ChatColor.WHITE + zip.toAbsolutePath());
        sender.sendMessage(ChatColor.GREEN + "SHA-1: " + ChatColor.WHITE + pack.sha1());
        sender.sendMessage(ChatColor.GREEN + "Served: " + ChatColor.WHITE
                + (plugin.host() == null ? "not served" : plugin.host().describe()));
        // One line per source in the pack's contributions, each with its file count.
        for (Map.Entry<String, Integer> c : pack.contributions().entrySet()) {
            sender.sendMessage(ChatColor.GREEN + "Files from " + c.getKey() + ": " + ChatColor.WHITE + c.getValue());
        }
        // The URL depends on the player, so it is only shown to a player sender, and only when a
        // host exists; a null URL gets a config hint instead.
        if (sender instanceof Player player && plugin.host() != null) {
            String url = plugin.host().urlFor(player);
            sender.sendMessage(ChatColor.GREEN + "URL for you: " + ChatColor.WHITE
                    + (url == null ? "none (set pack.host or pack.url in config.yml)" : url));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission the list is empty, so the subcommands stay hidden from tab
        // completion too.
        if (!sender.hasPermission(PERMISSION)) return List.of();
        ModelLibrary lib = plugin.library();
        List<String> names = new ArrayList<>();
        if (lib != null) {
            for (Model m : lib.all()) names.add(m.name());
        }
        // The lambda checks lib for null itself, since it runs inside complete. Animation names
        // are copied into a list in the key set's order, and an unknown model yields an empty
        // list.
        return complete(args, names,
                model -> lib == null ? List.<String>of()
                        : lib.get(model).map(m -> List.copyOf(m.animations().keySet())).orElse(List.<String>of()));
    }
}
