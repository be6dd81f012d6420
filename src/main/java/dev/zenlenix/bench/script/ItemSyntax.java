/*
 * Registers the model-item vocabulary with the script registrar: three events, an item matcher,
 * the is-a-model-item test and the model item construction. When the registrar accepts conditions,
 * the test is registered as one. Otherwise two expression rules emulate it, one of them guarded by
 * a thread-local so it does not re-enter itself while parsing the left-hand value. Tests end in
 * isModelItem and construction in made, which looks the model up through the supplied library
 * every time it runs.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.api.Reader;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.world.ItemApi;
import dev.zenlenix.bench.world.ModelItems;
import dev.zenlenix.lang.Node;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;
import dev.zenlenix.runtime.ItemValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

/**
 * The bench's item sentences: the model item events, the {@code model item} construction and the
 * {@code X is a model item} test. Every item produced here is an {@link ItemValue}.
 */
final class ItemSyntax {

    /** The item-model events. */
    static final String USE_EVENT = "model item use";
    static final String HIT_EVENT = "model item hit";
    static final String SWING_EVENT = "model item swing";

    private final Supplier<ModelLibrary> library;

    private ItemSyntax(Supplier<ModelLibrary> library) {
        this.library = library;
    }

    /** Register onto {@code to}. */
    static void register(Supplier<ModelLibrary> library, BenchSyntax.Registrar to) {
        new ItemSyntax(library).registerAll(to);
    }

    private void registerAll(BenchSyntax.Registrar to) {
        to.event(USE_EVENT);
        to.event(HIT_EVENT);
        to.event(SWING_EVENT);
        // ModelItems supplies both how an item is recognised and how it is finished.
        to.itemMatcher(ModelItems::kind, ModelItems::finish);

        //-- Where the registrar takes conditions, {@code X is a model item} is one; otherwise the older
        //-- expression forms stand in for it.
        boolean registeredAsCondition = to.condition(new ItemApi.Condition() {

            @Override
            public boolean matches(Reader r) {
                // Accepts what follows "is" either as "model item" or with an article first;
                // nothing is consumed here.
                return (r.peekWord("model") && r.peekWordAt(1, "item"))
                        || ((r.peekWord("a") || r.peekWord("an"))
                        && r.peekWordAt(1, "model") && r.peekWordAt(2, "item"));
            }

            @Override
            public Node.Expression parse(Node.Expression left, boolean negated, Reader r) {
                // The article is optional: "a" is tried, then "an", and neither is required.
                if (!r.matchWord("a")) {
                    r.matchWord("an");
                }
                r.expectWord("model");
                r.expectWord("item");
                // The name is optional, since stop words end the test without one, so "x is a
                // model item as y" tests material only.
                Node.Expression name = valueFollows(r) ? r.value() : null;
                Node.Expression base = r.matchWord("as") ? r.value() : null;
                return ctx -> {
                    String wanted = name == null ? null : Values.text(name.eval(ctx));
                    String material = base == null ? null : ItemValue.of(base.eval(ctx)).material;
                    // Comparing with negated flips the result for "is not" without a second code
                    // path.
                    return isModelItem(left.eval(ctx), wanted, material) != negated;
                };
            }
        });
        // A false from the registrar means conditions are unsupported, so the expression forms are
        // registered instead.
        if (!registeredAsCondition) {
            registerOldConditions(to);
        }

        // Excluding "exists" leaves "model item exists" to other rules.
        to.expression(rule(r -> r.peekWord("model") && r.peekWordAt(1, "item")
                && !r.peekWordAt(2, "exists"), r -> {
            r.expectWord("model");
            r.expectWord("item");
            // Construction always reads a name, unlike the test, where the name is optional.
            Node.Expression name = r.value();
            Node.Expression base = r.matchWord("as") ? r.value() : null;
            return made(name, base, r);
        }));
    }

    /**
     * Kept per thread, so parsers on different threads have separate guards.
     */
    private static final ThreadLocal<Boolean> READING_LEFT
            = ThreadLocal.withInitial(() -> false);

    private void registerOldConditions(BenchSyntax.Registrar to) {
        //-- {@code X is a model item} read as one expression; READING_LEFT keeps this rule from matching
        //-- again while X itself is read.
        to.expression(rule(r -> !READING_LEFT.get() && aModelItemAhead(r), r -> {
            // Set before the left value is read because that read still sees "is a model item"
            // ahead and would match this rule again without end; finally clears it even when
            // parsing fails.
            READING_LEFT.set(true);
            Node.Expression left;
            try {
                left = r.value();
            } finally {
                READING_LEFT.set(false);
            }
            r.expectWord("is");
            boolean negated = r.matchWord("not");
            // An article is required here: "a", or else "an" must follow.
            if (!r.matchWord("a")) {
                r.expectWord("an");
            }
            r.expectWord("model");
            r.expectWord("item");
            Node.Expression name = valueFollows(r) ? r.value() : null;
            // This older form never checks material.
            return ctx -> isModelItem(left.eval(ctx), name == null ? null : Values.text(name.eval(ctx)), null)
                    != negated;
        }));

        //-- {@code model item ...} either compared against the value before {@code is}, or, with no such
        //-- value, constructed.
        to.expression(rule(r -> r.peekWord("model") && r.peekWordAt(1, "item")
                && !r.peekWordAt(2, "exists"), r -> {
            // ParserPeek reports a value already read before "is"; null means this is a
            // construction.
            Node.Expression compared = ParserPeek.valueBeforeIs(r);
            r.expectWord("model");
            r.expectWord("item");
            // Without a compared value a name is always read; when comparing, it is read only if a
            // value follows.
            Node.Expression name = compared == null || valueFollows(r) ? r.value() : null;
            Node.Expression base = r.matchWord("as") ? r.value() : null;
            if (compared == null) {
                return made(name, base, r);
            }
            return ctx -> {
                Object value = compared.eval(ctx);
                String wanted = name == null ? null : Values.text(name.eval(ctx));
                String material = base == null ? null : ItemValue.of(base.eval(ctx)).material;
                // A match returns the compared value itself; otherwise NotIt.INSTANCE is returned.
                return isModelItem(value, wanted, material) ? value : NotIt.INSTANCE;
            };
        }));
    }

    /** Construct {@code model item ...} from an already-parsed {@code name}. */
    private Node.Expression made(Node.Expression name, Node.Expression base, Reader r) {
        // The optional parts are read in a fixed order: "named", then "with lore" followed by
        // comma-separated lines.
        Node.Expression named = r.matchWord("named") ? r.value() : null;
        List<Node.Expression> lore = new ArrayList<>();
        if (r.peekWord("with") && r.peekWordAt(1, "lore")) {
            r.expectWord("with");
            r.expectWord("lore");
            do {
                lore.add(r.value());
            } while (r.matchSymbol(","));
        }
        return ctx -> {
            // The model is looked up on every evaluation, so an unknown name fails at run time
            // rather than at parse time.
            Model m = model(Values.text(name.eval(ctx)));
            Object from = base == null ? null : base.eval(ctx);
            // A base that is given but evaluates to nothing is an error, while an absent base
            // passes null to ModelItems.
            if (base != null && from == null) {
                throw new ScriptException("There is no item to make model item '"
                        + m.name() + "' from: the value is not set");
            }
            ItemValue v = ModelItems.value(m.name(), from);
            // withName and withLore return the value used from here on, so each result is
            // reassigned.
            if (named != null) {
                v = v.withName(Values.str(named.eval(ctx)));
            }
            if (!lore.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (Node.Expression line : lore) {
                    lines.add(Values.str(line.eval(ctx)));
                }
                v = v.withLore(lines);
            }
            return v;
        };
    }

    /** Whether a value follows here rather than a stop word. */
    private static boolean valueFollows(Reader r) {
        // These words end the current phrase, so they are never taken as a value.
        if (r.atEnd() || r.peekWord("and") || r.peekWord("or") || r.peekWord("then") || r.peekWord("as")) {
            return false;
        }
        //-- Ask the item vocabulary first; fall back to the parser's own check when it has no answer.
        Boolean api = ItemApi.peekValue(r);
        return api != null ? api : ParserPeek.valueFollows(r);
    }

    /** {@code is ... a model item} with a value between the two. */
    private static boolean aModelItemAhead(Reader r) {
        // Scans up to AHEAD positions past the current word for "is", and the first one decides.
        // Traced on "tool is not a model item": "is" at 1 and "not" at 2 give k 3, so "a", "model"
        // and "item" must sit at 3, 4 and 5.
        for (int i = 1; i <= AHEAD; i++) {
            if (r.peekWordAt(i, "is")) {
                int k = r.peekWordAt(i + 1, "not") ? i + 2 : i + 1;
                return (r.peekWordAt(k, "a") || r.peekWordAt(k, "an"))
                        && r.peekWordAt(k + 1, "model") && r.peekWordAt(k + 2, "item");
            }
            // "and", "or" or "to" before any "is" means the phrase belongs to something else.
            if (r.peekWordAt(i, "and") || r.peekWordAt(i, "or") || r.peekWordAt(i, "to")) {
                return false;
            }
        }
        return false;
    }

    private static final int AHEAD = 10;

    //-- The question.

    /**
     * Whether {@code value} is a model item, optionally of the model {@code name} and made of
     * {@code material}.
     */
    static boolean isModelItem(Object value, String name, String material) {
        String model = ModelItems.modelOf(value);
        if (model == null) {
            return false;
        }
        // Model names are compared ignoring case, after trimming the wanted name.
        if (name != null && !model.equalsIgnoreCase(name.trim())) {
            return false;
        }
        if (material == null) {
            return true;
        }
        // Only ItemValue and ItemStack carry a material, so any other value fails a material test.
        String have = value instanceof ItemValue v ? v.material
                : value instanceof ItemStack s ? s.getType().name() : null;
        // Both sides go through ItemValue.normalize, so they are compared in the same form.
        return have != null && ItemValue.normalize(have).equals(ItemValue.normalize(material));
    }

    static String modelOf(Object value) {
        return ModelItems.modelOf(value);
    }

    private Model model(String name) {
        ModelLibrary lib = library.get();
        // A null library means the models have not been loaded yet.
        if (lib == null) {
            throw new ScriptException("HyperBench has not loaded its models yet");
        }
        Optional<Model> m = lib.get(name);
        if (m.isPresent()) {
            return m.get();
        }
        // Every known model name is collected for the unknown-model error.
        List<String> names = new ArrayList<>();
        for (Model each : lib.all()) {
            names.add(each.name());
        }
        throw BenchSyntax.unknown("model", name, names);
    }

    /** The result for a value that is not the wanted model item. */
    private static final class NotIt {
        static final NotIt INSTANCE = new NotIt();

        @Override
        public String toString() {
            return "\0not that model item\0";
        }
    }

    private interface Parse {
        Node.Expression parse(Reader line);
    }

    /**
     * Adapts a predicate and a parse function into the API's rule type.
     */
    private static ZenleNixAPI.ExpressionRule rule(Predicate<Reader> matches, Parse parse) {
        return new ZenleNixAPI.ExpressionRule() {
            @Override
            public boolean matches(Reader line) {
                return matches.test(line);
            }

            @Override
            public Node.Expression parse(Reader line) {
                return parse.parse(line);
            }
        };
    }
}
