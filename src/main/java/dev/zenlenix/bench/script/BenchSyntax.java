/*
 * Registers the bench's script vocabulary with the scripting plugin under the addon name
 * "HyperBench": the names of the events BenchEvents, ModelClickListener and ModelItemListener fire,
 * and ItemSyntax's sentences through a Registrar. Conditions and item matchers go through ItemApi,
 * which reaches those parts of the API by reflection; events and expression rules are called
 * directly. Models appear in scripts as the entity value of their handle.
 */
package dev.zenlenix.bench.script;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.world.ItemApi;
import dev.zenlenix.bench.world.ModelInstance;
import dev.zenlenix.bench.world.ModelManager;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.EntityValue;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.inventory.ItemStack;

/** The bench's sentences and events, registered with the scripting plugin. */
public final class BenchSyntax {

    /** The addon name everything is registered under (and unregistered by). */
    static final String ADDON = "HyperBench";

    /** The model events BenchEvents and ModelClickListener fire. */
    private static final List<String> MODEL_EVENTS = List.of("animation end", "model dismount",
            "model keyframe", "model drive", "model damage", "model death", ModelClickListener.EVENT);

    private BenchSyntax() {
    }

    /** Registers every event name and sentence; {@code library} is read each time a sentence runs. */
    public static void register(ModelManager models, Supplier<ModelLibrary> library) {
        Registrar to = new Registrar();
        for (String event : MODEL_EVENTS) {
            to.event(event);
        }
        ItemSyntax.register(library, to);
    }

    /** The script value of a model: the entity it answers to as a handle, typed "model". */
    public static Object handle(ModelInstance model) {
        return new EntityValue(model.handleId(), "model", model.modelName());
    }

    /** The error for an unknown {@code what} named {@code name}, listing the {@code known} ones. */
    static RuntimeException unknown(String what, String name, List<String> known) {
        return new ScriptException("There is no " + what + " '" + name + "'"
                + (known.isEmpty() ? "" : " (known: " + String.join(", ", known) + ")"));
    }

    /** Where the sentences go: the scripting plugin, under {@link #ADDON}. */
    static final class Registrar {

        void event(String name) {
            ZenleNixAPI.registerEvent(ADDON, name);
        }

        void itemMatcher(Function<ItemStack, String> kind, Consumer<ItemStack> restore) {
            ItemApi.registerMatcher(ADDON, kind, restore);
        }

        /** False where the scripting plugin takes no condition rules. */
        boolean condition(ItemApi.Condition condition) {
            return ItemApi.registerCondition(ADDON, condition);
        }

        void expression(ZenleNixAPI.ExpressionRule rule) {
            ZenleNixAPI.registerExpression(ADDON, rule);
        }
    }
}
