/*
 * The models kept across restarts, as stored in plugins/HyperBench/placed.yml. The file is plain
 * YAML with one mapping per kept id, holding every field of its Kept record; fields that are null
 * are left out. load reads the file as a tree of text nodes rather than resolved values, so an id
 * or a name such as no, on or 0x1F stays the text it was written as, and numbers are parsed from
 * their own text. A file that cannot be read leaves the store broken: it keeps nothing and never
 * writes, so the records in the file survive until someone mends it. save writes a temporary file
 * beside placed.yml and moves it over the old one.
 */
package dev.zenlenix.bench.world;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/** The kept models by id, in file order, and the file they are saved to. */
public final class KeptModels {

    /** What a kept id may be: letters, digits, _ and -, 1 to 64 of them. */
    public static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /** Where save writes; null for a store that is never saved. */
    private final Path file;
    /** The file could not be read: nothing is kept and nothing is written. */
    private final boolean broken;
    private final Map<String, Kept> kept = new LinkedHashMap<>();

    private KeptModels(Path file, boolean broken) {
        this.file = file;
        this.broken = broken;
    }

    /** What is kept of one model: where it stands and how it looks. Nulls mean not set. */
    public record Kept(String id, String model, String world, double x, double y, double z, float yaw,
                       float scale, List<String> animations, String creature, boolean gravity,
                       boolean glow, Integer glowColor, Integer brightness, String name, Float viewRange,
                       Float shadow, Integer colour, Map<String, Integer> partColours,
                       double[] seatOffset, Double drivingSpeed) {

        /** The chunk it stands in, {x, z}. */
        public int[] chunk() {
            return new int[] {(int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4};
        }
    }

    /** An empty store with no file; it saves nowhere. */
    public static KeptModels none() {
        return new KeptModels(null, false);
    }

    /**
     * Reads {@code file}; a missing file is an empty store. A file that cannot be read gives a
     * broken store and one warning.
     */
    public static KeptModels load(Path file, Consumer<String> warn) {
        KeptModels store = new KeptModels(file, false);
        if (!Files.exists(file)) {
            return store;
        }
        try (Reader in = Files.newBufferedReader(file)) {
            // An empty file composes to null and keeps nothing.
            Node root = new Yaml().compose(in);
            if (root != null) {
                for (NodeTuple t : mapping(root, "the file").getValue()) {
                    String id = text(t.getKeyNode(), "an id");
                    store.kept.put(id, read(id, mapping(t.getValueNode(), "'" + id + "'")));
                }
            }
            return store;
        } catch (IOException | RuntimeException e) {
            warn.accept("placed.yml could not be read (" + String.valueOf(e.getMessage()).replaceAll("\\s+", " ") + "). Kept models are off"
                    + " and the file is left as it is until it is mended and the plugin reloaded.");
            return new KeptModels(file, true);
        }
    }

    public boolean broken() {
        return broken;
    }

    public boolean isEmpty() {
        return kept.isEmpty();
    }

    public Collection<String> ids() {
        return Collections.unmodifiableSet(kept.keySet());
    }

    /** Every kept model, in the order they were first kept. */
    public Collection<Kept> all() {
        return List.copyOf(kept.values());
    }

    /** A free id made from the model's name: {@code dragon-1}, {@code dragon-2} and so on. */
    public String nextId(String model) {
        String base = (model == null ? "" : model).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        if (base.isEmpty()) {
            base = "model";
        }
        for (int n = 1; ; n++) {
            String suffix = "-" + n;
            // Cut so that the id with its number stays within 64.
            String id = base.substring(0, Math.min(base.length(), 64 - suffix.length())) + suffix;
            if (!kept.containsKey(id)) {
                return id;
            }
        }
    }

    /** Records {@code k} under its id; true when that is new or differs from what was there. */
    public boolean put(Kept k) {
        Kept was = kept.put(k.id(), k);
        // Compared as written, so arrays count by content.
        return was == null || !entry(was).equals(entry(k));
    }

    /** Forgets a kept model; true when there was one. */
    public boolean remove(String id) {
        return kept.remove(id) != null;
    }

    /** Writes every kept model to the file; a broken store or one without a file writes nothing. */
    public void save() throws IOException {
        if (broken || file == null) {
            return;
        }
        Map<String, Object> all = new LinkedHashMap<>();
        kept.forEach((id, k) -> all.put(id, entry(k)));
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path tmp = parent.resolve(file.getFileName() + ".tmp");
        Files.writeString(tmp, "# Models HyperBench keeps across restarts, by id.\n" + new Yaml(options).dump(all));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** One model as written: every field that is set, arrays as lists. */
    private static Map<String, Object> entry(Kept k) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("model", k.model());
        e.put("world", k.world());
        e.put("x", k.x());
        e.put("y", k.y());
        e.put("z", k.z());
        e.put("yaw", k.yaw());
        e.put("scale", k.scale());
        e.put("animations", new ArrayList<>(k.animations()));
        e.put("creature", k.creature());
        e.put("gravity", k.gravity());
        e.put("glow", k.glow());
        e.put("glow-color", k.glowColor());
        e.put("brightness", k.brightness());
        e.put("name", k.name());
        e.put("view-range", k.viewRange());
        e.put("shadow", k.shadow());
        e.put("colour", k.colour());
        e.put("part-colours", new LinkedHashMap<>(k.partColours()));
        if (k.seatOffset() != null) {
            List<Double> seat = new ArrayList<>();
            for (double d : k.seatOffset()) {
                seat.add(d);
            }
            e.put("seat-offset", seat);
        }
        e.put("driving-speed", k.drivingSpeed());
        e.values().removeIf(v -> v == null);
        return e;
    }

    /** One model from its mapping; model, world and x, y, z are required. */
    private static Kept read(String id, MappingNode node) {
        Map<String, Node> f = new LinkedHashMap<>();
        for (NodeTuple t : node.getValue()) {
            f.put(text(t.getKeyNode(), "a field name of '" + id + "'"), t.getValueNode());
        }
        List<String> animations = new ArrayList<>();
        if (f.get("animations") instanceof SequenceNode s) {
            for (Node n : s.getValue()) {
                animations.add(text(n, "an animation of '" + id + "'"));
            }
        }
        Map<String, Integer> parts = new LinkedHashMap<>();
        if (f.containsKey("part-colours")) {
            for (NodeTuple t : mapping(f.get("part-colours"), "the part colours of '" + id + "'").getValue()) {
                parts.put(text(t.getKeyNode(), "a part of '" + id + "'"), Integer.decode(text(t.getValueNode(), "a colour")));
            }
        }
        double[] seat = null;
        if (f.get("seat-offset") instanceof SequenceNode s) {
            seat = new double[s.getValue().size()];
            for (int i = 0; i < seat.length; i++) {
                seat[i] = Double.parseDouble(text(s.getValue().get(i), "a seat offset"));
            }
        }
        String yaw = value(f, "yaw"), scale = value(f, "scale"), viewRange = value(f, "view-range"),
                shadow = value(f, "shadow"), glowColor = value(f, "glow-color"),
                brightness = value(f, "brightness"), colour = value(f, "colour"), speed = value(f, "driving-speed");
        return new Kept(id, need(f, "model", id), need(f, "world", id),
                Double.parseDouble(need(f, "x", id)), Double.parseDouble(need(f, "y", id)),
                Double.parseDouble(need(f, "z", id)),
                yaw == null ? 0f : Float.parseFloat(yaw), scale == null ? 1f : Float.parseFloat(scale),
                animations, value(f, "creature"), yes(value(f, "gravity")), yes(value(f, "glow")),
                glowColor == null ? null : Integer.decode(glowColor),
                brightness == null ? null : Integer.decode(brightness), value(f, "name"),
                viewRange == null ? null : Float.valueOf(viewRange), shadow == null ? null : Float.valueOf(shadow),
                colour == null ? null : Integer.decode(colour), parts, seat,
                speed == null ? null : Double.valueOf(speed));
    }

    private static boolean yes(String text) {
        return text != null && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")
                || text.equalsIgnoreCase("on"));
    }

    /** A field's text, or null when it is missing or null. */
    private static String value(Map<String, Node> fields, String key) {
        Node n = fields.get(key);
        return n == null || n.getTag().equals(Tag.NULL) ? null : text(n, key);
    }

    private static String need(Map<String, Node> fields, String key, String id) {
        String v = value(fields, key);
        if (v == null) {
            throw new IllegalArgumentException("'" + id + "' has no " + key);
        }
        return v;
    }

    /** A scalar's text as written, whatever type YAML would make of it. */
    private static String text(Node n, String what) {
        if (n instanceof ScalarNode s) {
            return s.getValue();
        }
        throw new IllegalArgumentException(what + " is not a plain value");
    }

    private static MappingNode mapping(Node n, String what) {
        if (n instanceof MappingNode m) {
            return m;
        }
        throw new IllegalArgumentException(what + " is not a mapping");
    }
}
