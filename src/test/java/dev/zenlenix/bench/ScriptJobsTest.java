/*
 * Starts one in-process server for every test, with a script of model event handlers and two model
 * resources, then drives it with console lines and ticks and checks the "[Server]" lines those
 * handlers say. Because the server is shared, each test joins its own players at its own x
 * position and quits them at the end. The item sentences are also evaluated directly through
 * Reader and Context, without the console. One test swaps the registered syntax and must restore
 * it in its finally block so that later tests still parse the newer forms.
 */
package dev.zenlenix.bench;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.api.Reader;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.script.BenchSyntax;
import dev.zenlenix.bench.script.ModelItemListener;
import dev.zenlenix.bench.world.ItemApi;
import dev.zenlenix.bench.world.Items;
import dev.zenlenix.bench.world.ModelInstance;
import dev.zenlenix.bench.world.ModelItems;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.Context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Model items, clicks and model events reaching scripts, and the item sentences. */
class ScriptJobsTest {

    /**
     * Each handler says a line built from the event's values, so a test can tell which handler ran
     * and with what. Model item use has a general handler and one filtered to "crate", so a crate
     * reaches two use handlers, while "other" reaches none.
     */
    static final String SCRIPT = """
            on model item use:
                say used {name} by {player}
            on model item use of "crate":
                say crate
            on model item use of "other":
                say other
            on model item swing of "hurt_seat":
                say swung {name} by {player}
            on model item hit:
                say hit {victim} with {name} by {player}
            on model click:
                say {click} click on {part} of {model} by {player}
            on animation end:
                say end {animation} of {name}
            on model keyframe:
                say keyframe {text} in {animation} of {name}
            on model damage:
                say damage {damage} {cause} by {attacker} to {name}
            on model death:
                say death of {name} by {killer}
            on model dismount:
                say dismount {rider} from {seat} of {name}
            on model drive:
                say drive {driver} {started} on {name}
            """;

    /**
     * Set once in start and closed in stop; every test reads and changes the same world.
     */
    static TestServer s;

    @BeforeAll
    static void start(@TempDir Path dir) {
        // Writes SCRIPT into the scripts folder and copies both models in, then waits for the
        // first pack build, so cmd can read item numbers as soon as any test runs.
        s = TestServer.start(dir, Map.of("plugins/ZenleNix/scripts/events.txt", SCRIPT),
                "pack/models/crate.bbmodel", "jobs/hurt_seat.bbmodel");
    }

    @AfterAll
    static void stop() {
        s.close();
    }

    /**
     * Binds the value to x only when it is non-null, otherwise evaluates with no variables; the
     * atEnd check fails the test when trailing words were left unparsed, with the line as its
     * message.
     */
    static Object eval(String line, Object x) {
        Reader r = new Reader(line);
        Object v = r.expression().eval(new Context(x == null ? Map.of() : Map.of("x", x), null));
        assertTrue(r.atEnd(), line);
        return v;
    }

    /**
     * Expected strings use whatever custom model data the built pack gave the model, never a fixed
     * number.
     */
    static int cmd(String model) {
        return s.plugin.currentPack().items().get(model).customModelData();
    }

    @Test
    void giveThenUseHitAndSwingFireTheItemEvents() {
        s.run("join Ivy");
        s.run("join Bob");
        // Yaw 0 and pitch 0 face Ivy along +z toward Bob, two blocks ahead, so her left click
        // lands on him.
        s.run("tp Ivy 40.5 64 0.5 0 0");
        s.run("tp Bob 40.5 64 2.5");
        assertEquals(List.of("Gave Ivy model item hurt_seat (stick)."), s.run("hyperbench give hurt_seat Ivy stick"));
        assertEquals(List.of("Ivy slot 0 (held): stick x1 custom_model_data=" + cmd("hurt_seat")
                + " item_model=hyperbench:hurt_seat data={hyperbench:model=hurt_seat}"), s.run("inventory Ivy"));
        // The test swing runs the swing handler once on its own paper stack, apart from what Ivy
        // holds.
        assertTrue(s.run("hyperbench testitem swing hurt_seat").contains("Test swing with model item hurt_seat: 1 script"
                + " event ran; item paper, model hurt_seat, item_model hyperbench:hurt_seat, custom model data "
                + cmd("hurt_seat") + "."));
        assertTrue(s.run("rightclick Ivy").contains("[Server] used hurt_seat by Ivy"));
        // With Bob in line, a left click counts as a hit on him, not as a swing.
        assertTrue(s.run("leftclick Ivy").contains("[Server] hit Bob with hurt_seat by Ivy"));
        // Looking up and away from Bob makes the next left click hit nothing, so it fires the
        // swing event that the "hurt_seat" handler filters for.
        s.run("look Ivy 40.5 70 -5");
        assertTrue(s.run("leftclick Ivy").contains("[Server] swung hurt_seat by Ivy"));
        // A misspelled material makes the give fail; only the first printed line is checked.
        assertEquals(List.of("/hyperbench give failed: 'dirtt' is not an item"),
                s.run("hyperbench give crate Ivy dirtt").subList(0, 1));
        // the handlers of the item's model and event only; a plain stack is no model item
        Object crate = eval("model item \"crate\"", null);
        // Two comes from the general use handler plus the "crate" one.
        assertEquals(2, ModelItemListener.test("use", Items.stack(crate)));
        assertEquals(0, ModelItemListener.test("swing", Items.stack(crate)));
        assertEquals(0, ModelItemListener.test("use", Items.stack("paper")));
        s.run("quit Ivy");
        s.run("quit Bob");
    }

    @Test
    void clicksOnAModelFireOneEventEachWithThePart() {
        s.run("join Steve");
        // Op lets the "as Steve" console line run the spawn command.
        s.run("op Steve");
        s.run("tp Steve 0.5 64 0.5 0 0");
        s.run("as Steve hyperbench spawn crate");
        s.run("look Steve 0.5 64.3 3.5");
        // Counting exact matches checks that one click fires a single click event, not one per
        // entity the model is built from.
        assertEquals(1, Collections.frequency(s.run("rightclick Steve"), "[Server] right click on hitbox of crate by Steve"));
        assertEquals(1, Collections.frequency(s.run("leftclick Steve"), "[Server] left click on hitbox of crate by Steve"));
        // no hit box bones: the model's own box takes the click, the part is the bone looked at
        s.run("tp Steve 10.5 64 0.5 0 0");
        s.run("as Steve hyperbench spawn hurt_seat");
        s.run("tp Steve 10.5 64 1.5");
        s.run("look Steve 10.5 64.3 3.5");
        assertTrue(s.run("rightclick Steve").contains("[Server] right click on body of hurt_seat by Steve"));
        s.run("quit Steve");
    }

    @Test
    void eventsOfACreatureModelReachTheScripts() {
        s.run("join Alex");
        s.run("tp Alex 20.5 64 0.5 0 0");
        Player alex = Bukkit.getPlayerExact("Alex");
        // Spawns through the API with a zombie as the base entity, turned 180 degrees to face Alex
        // three blocks away.
        ModelInstance m = s.plugin.models().spawn("hurt_seat",
                new Location(alex.getWorld(), 20.5, 64, 3.5, 180, 0), null, EntityType.ZOMBIE, false);
        s.run("look Alex 20.5 65.5 3.5");
        // One hit gives damage 1 with cause entity attack, and it starts the hurt animation.
        assertTrue(s.run("leftclick Alex").contains("[Server] damage 1 entity attack by Alex to hurt_seat"));
        // the hurt animation plays once: its timeline keyframe, then its end
        assertEquals(List.of("[Server] keyframe ouch in hurt of hurt_seat", "[Server] end hurt of hurt_seat"),
                said(s.ticks(10)));
        // The drive event is queued, so it shows only in the output of the next tick.
        m.ride(alex, null, null);
        m.startDriving(alex);
        assertEquals(List.of("[Server] drive Alex true on hurt_seat"), said(s.ticks(1)));
        // Moving Alex away ends the drive and the ride within one tick, and the drive line comes
        // before the dismount.
        s.run("tp Alex 20.5 64 0.5");
        assertEquals(List.of("[Server] drive Alex false on hurt_seat", "[Server] dismount Alex from seat of hurt_seat"),
                said(s.ticks(1)));
        List<String> fight = new ArrayList<>();
        // Nineteen more hits are expected to kill the model; the death line may appear after any
        // of them.
        for (int i = 0; i < 19; i++) {
            fight.addAll(s.run("leftclick Alex"));
        }
        assertTrue(fight.contains("[Server] death of hurt_seat by Alex"), fight::toString);
        // Two ticks give the killed model time to be removed before it is checked.
        s.ticks(2);
        assertFalse(m.isValid());
        s.run("quit Alex");
    }

    /**
     * Handler output is the only text printed with the "[Server] " prefix.
     */
    static List<String> said(List<String> lines) {
        return lines.stream().filter(l -> l.startsWith("[Server] ")).toList();
    }

    @Test
    void scriptsMakeModelItemsAndTellThem() {
        ItemStack made = Items.stack(eval("model item \"crate\" as \"stick\" named \"Box\" with lore \"a\", \"b\"", null));
        assertEquals(Material.STICK, made.getType());
        assertEquals("Box", made.getItemMeta().getDisplayName());
        assertEquals(List.of("a", "b"), made.getItemMeta().getLore());
        assertEquals(cmd("crate"), made.getItemMeta().getCustomModelData());
        assertEquals("crate", ModelItems.modelOf(made));
        // The console script command prints an item as its material and its name.
        assertEquals(List.of("stick named Box"), s.run("script model item \"crate\" as \"stick\" named \"Box\""));
        // The model name compares without regard to case, so "Crate" matches "crate".
        assertEquals(List.of("true"), s.run("script model item \"crate\" as \"stick\" is a model item \"Crate\" as \"stick\""));
        // The material takes part in the comparison: a default crate item is not the same as one
        // made as a stick.
        assertEquals(List.of("true"), s.run("script model item \"crate\" is not a model item \"crate\" as \"stick\""));
        Object item = eval("model item \"crate\" named \"Box\"", null);
        assertEquals(true, eval("x is a model item \"Crate\"", item));
        assertEquals(true, eval("x is a model item", Items.stack(item)));
        assertEquals(false, eval("x is a model item \"other\"", item));
        // A material name given as plain text is not a model item.
        assertEquals(true, eval("x is not a model item", "paper"));
        ScriptException e = assertThrows(ScriptException.class, () -> eval("model item \"nope\"", null));
        // The error for an unknown model lists the models that do exist, among them crate.
        assertTrue(e.getMessage().contains("crate"), e.getMessage());
    }

    @Test
    void readsTheOlderFormsWhereThereAreNoConditions() {
        // Built before the syntax is swapped, with the newer sentence form.
        Object item = Items.stack(eval("model item \"crate\"", null));
        // With ItemApi forced off, registering again installs only the older forms, such as "is
        // model item" without "a"; the finally block unforces it and registers again.
        ItemApi.force(false);
        try {
            ZenleNixAPI.unregister("HyperBench");
            BenchSyntax.register(s.plugin.models(), s.plugin::library);
            assertEquals(false, eval("x is a model item", "paper"));
            assertEquals(true, eval("x is a model item", item));
            assertEquals(true, eval("x is model item \"crate\"", item));
            assertEquals(false, eval("x is model item \"other\"", item));
        } finally {
            ItemApi.force(null);
            ZenleNixAPI.unregister("HyperBench");
            BenchSyntax.register(s.plugin.models(), s.plugin::library);
        }
    }
}
