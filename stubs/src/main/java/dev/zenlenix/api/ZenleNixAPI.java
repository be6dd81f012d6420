/*
 * Stands in for the ZenleNix scripting plugin (dev.zenlenix.api): the entry point other plugins
 * call. Addons register event names, expression rules, condition rules and item matchers under
 * their name; fire runs the script handlers of an event; reloadScripts rereads the scripts folder
 * (plugins/ZenleNix/scripts/*.txt) of the running stand-in server.
 */
package dev.zenlenix.api;

import dev.zenlenix.bukkit.BukkitScriptHost;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ItemValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import standin.server.StandInServer;

/** The scripting plugin's API, all static. */
public final class ZenleNixAPI {

    /** Reads an expression at the reader's place, when {@link #matches} says it is there. */
    public interface ExpressionRule {
        boolean matches(Reader reader);

        Node.Expression parse(Reader reader);
    }

    /** Reads what follows {@code <left> is [not]}, when {@link #matches} says it is there. */
    public interface ConditionRule {
        boolean matches(Reader reader);

        Node.Expression parse(Node.Expression left, boolean negated, Reader reader);
    }

    /** Tells an addon's items apart ({@code kind}, null: not one) and finishes made stacks. */
    public interface ItemMatcher {
        String kind(ItemStack stack);

        void restore(ItemStack stack);
    }

    /** One registration of an addon. */
    private record Entry(String addon, Object what) {
    }

    /** A script handler: {@code on <event> [of "<subject>"]:} and its lines. */
    private record Handler(String event, String subject, List<String> lines) {
    }

    private static final List<Entry> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<Entry> EXPRESSIONS = new CopyOnWriteArrayList<>();
    private static final List<Entry> CONDITIONS = new CopyOnWriteArrayList<>();
    private static final List<Entry> MATCHERS = new CopyOnWriteArrayList<>();
    private static volatile List<Handler> handlers = List.of();

    private static final Pattern HEADER = Pattern.compile("on ([^\":]+?)(?: of \"([^\"]*)\")?\\s*:");
    private static final Pattern LOCAL = Pattern.compile("\\{([^{}]+)}");

    private ZenleNixAPI() {
    }

    public static void registerEvent(String addon, String event) {
        EVENTS.add(new Entry(addon, event));
    }

    public static void registerExpression(String addon, ExpressionRule rule) {
        EXPRESSIONS.add(new Entry(addon, rule));
    }

    public static void registerCondition(String addon, ConditionRule rule) {
        CONDITIONS.add(new Entry(addon, rule));
    }

    public static void registerItemMatcher(String addon, ItemMatcher matcher) {
        MATCHERS.add(new Entry(addon, matcher));
    }

    /** Drops everything {@code addon} registered; an unknown addon changes nothing. */
    public static void unregister(String addon) {
        for (List<Entry> list : List.of(EVENTS, EXPRESSIONS, CONDITIONS, MATCHERS)) {
            list.removeIf(e -> e.addon().equals(addon));
        }
    }

    static <T> List<T> all(List<Entry> list, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entry e : list) {
            out.add(type.cast(e.what()));
        }
        return out;
    }

    static List<ExpressionRule> expressions() {
        return all(EXPRESSIONS, ExpressionRule.class);
    }

    static List<ConditionRule> conditions() {
        return all(CONDITIONS, ConditionRule.class);
    }

    /** Every registered item matcher, in the order of registration. */
    public static List<ItemMatcher> matchers() {
        return all(MATCHERS, ItemMatcher.class);
    }

    /** The item value of a stack. */
    public static ItemValue item(ItemStack stack) {
        return BukkitScriptHost.toValue(stack);
    }

    /** The stack an item value describes. */
    public static ItemStack stack(ItemValue value) {
        return BukkitScriptHost.toStack(value);
    }

    /** The first matcher's kind of an item (null: plain). */
    static String kind(ItemValue value) {
        ItemStack s = stack(value);
        for (ItemMatcher m : matchers()) {
            String kind = s == null ? null : m.kind(s);
            if (kind != null) {
                return kind;
            }
        }
        return null;
    }

    public static int fire(String event, String subject, Map<String, Object> locals) {
        return fire(event, subject, locals, null);
    }

    /**
     * Runs the handlers of {@code event} (those naming a subject only for that subject), each line
     * as a console command with {@code {local}} replaced. Returns how many handlers ran, or -1 when
     * no addon registered the event.
     */
    public static int fire(String event, String subject, Map<String, Object> locals, UUID player) {
        if (EVENTS.stream().noneMatch(e -> ((String) e.what()).equalsIgnoreCase(event))) {
            return -1;
        }
        int ran = 0;
        for (Handler h : handlers) {
            if (!h.event().equalsIgnoreCase(event)
                    || h.subject() != null && !h.subject().equalsIgnoreCase(subject)) {
                continue;
            }
            ran++;
            for (String line : h.lines()) {
                StandInServer.get().console(fill(line, locals, player));
            }
        }
        return ran;
    }

    private static String fill(String line, Map<String, Object> locals, UUID player) {
        Matcher m = LOCAL.matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1).trim();
            String text = m.group();
            if (locals.containsKey(name)) {
                text = Values.str(locals.get(name));
            } else if (name.equals("player") && player != null) {
                Player p = StandInServer.get().worlds().getPlayer(player);
                text = p == null ? player.toString() : p.getName();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return m.appendTail(out).toString();
    }

    /** Rereads every script of the running server; errors are printed, never thrown. */
    public static void reloadScripts() {
        List<Handler> read = new ArrayList<>();
        try {
            Path folder = StandInServer.get().folder().resolve("plugins/ZenleNix/scripts");
            if (Files.isDirectory(folder)) {
                try (Stream<Path> files = Files.list(folder)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".txt")).sorted().toList()) {
                        read(f, read);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            StandInServer.print("[ZenleNix] Could not read the scripts: " + e);
        }
        handlers = List.copyOf(read);
        StandInServer.print("[ZenleNix] " + read.size() + " script handler(s) read");
    }

    private static void read(Path file, List<Handler> into) throws IOException {
        List<String> lines = Files.readAllLines(file);
        List<String> body = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            Matcher h = HEADER.matcher(t);
            if (!Character.isWhitespace(line.charAt(0)) && h.matches()) {
                body = new ArrayList<>();
                into.add(new Handler(h.group(1).trim(), h.group(2), body));
            } else if (Character.isWhitespace(line.charAt(0)) && body != null) {
                body.add(t);
            } else {
                body = null;
                StandInServer.print("[ZenleNix] " + file.getFileName() + ":" + (i + 1)
                        + ": not a handler line: " + t);
            }
        }
    }
}
