package dev.zenlenix.bench.script;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.api.Reader;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.HyperBenchPlugin;
import dev.zenlenix.bench.world.ItemApi;
import dev.zenlenix.bench.world.Items;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.runtime.Context;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

/** ItemSyntax read by the scripting stand-in's Reader, and the model item and click events, with HyperBench enabled. */
class ItemSyntaxTest {

    static StandInServer server;
    static HyperBenchPlugin plugin;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path models = Files.createDirectories(dir.resolve("plugins/HyperBench/models"));
        try (InputStream in = ItemSyntaxTest.class.getResourceAsStream("/pack/models/crate.bbmodel")) {
            Files.copy(in, models.resolve("crate.bbmodel"));
        }
        Path scripts = Files.createDirectories(dir.resolve("plugins/ZenleNix/scripts"));
        Files.writeString(scripts.resolve("items.txt"), "on model item use:\n    say used {name}\n"
                + "on model item use of \"crate\":\n    say crate\non model item use of \"other\":\n    say other\n"
                + "on model click of \"crate\":\n    say {click} click on {part} of {model} by {player}\n");
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        server = StandInServer.start(dir, ItemSyntaxTest.class.getClassLoader());
        plugin = (HyperBenchPlugin) Bukkit.getPluginManager().getPlugin("HyperBench");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static Object eval(String line, Object x) {
        Reader r = new Reader(line);
        Object v = r.expression().eval(new Context(x == null ? Map.of() : Map.of("x", x), null));
        assertTrue(r.atEnd(), line);
        return v;
    }

    @Test
    void readsTheModelItemSentences() {
        Object item = eval("model item \"crate\" named \"Box\"", null);
        assertEquals(true, eval("x is a model item \"Crate\"", item));
        assertEquals(true, eval("x is a model item", Items.stack(item)));
        assertEquals(false, eval("x is a model item \"other\"", item));
        assertEquals(true, eval("x is not a model item", "paper"));
        ScriptException e = assertThrows(ScriptException.class, () -> eval("model item \"nope\"", null));
        assertTrue(e.getMessage().contains("crate"), e.getMessage());
    }

    @Test
    void readsTheOlderFormsWhereThereAreNoConditions() {
        Object item = Items.stack(eval("model item \"crate\"", null));
        ItemApi.force(false);
        try {
            ZenleNixAPI.unregister("HyperBench");
            BenchSyntax.register(plugin.models(), plugin::library);
            assertEquals(false, eval("x is a model item", "paper"));
            assertEquals(true, eval("x is a model item", item));
            assertEquals(true, eval("x is model item \"crate\"", item));
            assertEquals(false, eval("x is model item \"other\"", item));
        } finally {
            ItemApi.force(null);
            ZenleNixAPI.unregister("HyperBench");
            BenchSyntax.register(plugin.models(), plugin::library);
        }
    }

    @Test
    void testFiresTheHandlersOfTheItemsModel() {
        Object item = eval("model item \"crate\"", null);
        assertEquals(2, ModelItemListener.test("use", Items.stack(item)));
        assertEquals(0, ModelItemListener.test("swing", Items.stack(item)));
        assertEquals(0, ModelItemListener.test("use", Items.stack("paper")));
    }

    @Test
    void clicksOnAModelFireOneEventEach() {
        server.console("join Steve");
        server.console("op Steve");
        server.console("as Steve hyperbench spawn crate");
        server.console("look Steve 0.5 64.3 3.5");
        assertEquals(1, Collections.frequency(server.console("rightclick Steve"), "[Server] right click on hitbox of crate by Steve"));
        assertEquals(1, Collections.frequency(server.console("leftclick Steve"), "[Server] left click on hitbox of crate by Steve"));
        server.console("quit Steve");
    }
}
