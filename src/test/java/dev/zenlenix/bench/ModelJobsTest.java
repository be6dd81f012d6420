/*
 * From their start in the stand-in server: a player spawns an animated
 * model whose animation and effects run over ticks, places kept models that come back after a
 * restart, and a model another plugin lets a player drive is moved by /hyperbench testdrive.
 */
package dev.zenlenix.bench;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.bench.anim.PlayMode;
import dev.zenlenix.bench.world.ModelInstance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelJobsTest {
    static final String SPINNER = "jobs/spinner.bbmodel";

    /** The rotation the part display of the one spawned model shows now. */
    static String partRotation(TestServer s) {
        for (String l : s.run("entities")) {
            Matcher m = Pattern.compile("custom_model_data=.* rotation (\\S+)").matcher(l);
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no part display");
    }

    static List<Entity> modelEntities() {
        return Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() != EntityType.PLAYER).toList();
    }

    @Test
    void spawnStandsTheModelAheadFacingThePlayerAndPlaysTheAnimationWithItsEffects(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir, Map.of("plugins/ZenleNix/scripts/keyframes.txt",
                "on model keyframe:\n    say keyframe {text} of {animation} on {name}\n"), SPINNER)) {
            s.run("join Alex");
            s.run("op Alex");
            assertTrue(s.run("as Alex hyperbench spawn spinner SPIN")
                    .contains("[to Alex] Spawned spinner in front of you, playing spin."));
            // Alex stands at 0.5 64 0.5 facing +z: root and part displays, hit box and carrier stand
            // 3 blocks ahead, the root and carrier turned back to him
            List<EntityType> kinds = new ArrayList<>();
            for (Entity e : modelEntities()) {
                kinds.add(e.getType());
                assertEquals(0.5, e.getLocation().getX(), 1e-9);
                assertEquals(3.5, e.getLocation().getZ(), 1e-9);
                if (e.getType() == EntityType.ARMOR_STAND || e.getPassengers().size() > 0) {
                    assertEquals(180, Math.abs(e.getLocation().getYaw()), 1e-3);
                }
            }
            assertEquals(List.of(EntityType.ITEM_DISPLAY, EntityType.ITEM_DISPLAY, EntityType.INTERACTION,
                    EntityType.ARMOR_STAND), kinds);
            // the bone turns 0..90 degrees about y over the one-second loop
            String rest = partRotation(s);
            List<String> printed = new ArrayList<>(s.ticks(6));
            String early = partRotation(s);
            printed.addAll(s.ticks(6));
            String later = partRotation(s);
            assertEquals("0,0,0,1", rest);
            assertNotEquals(rest, early);
            assertNotEquals(early, later);
            printed.addAll(s.ticks(12));
            assertTrue(printed.contains("[sound] entity.pig.ambient at 0.5 64 3.5 (neutral, volume 1, pitch 1)"), printed::toString);
            // the particle's locator sits 16 pixels up the bone
            assertTrue(printed.contains("[particle] minecraft:flame x1 at 0.5 65 3.5"), printed::toString);
            assertTrue(printed.contains("[Server] keyframe boom of spin on spinner"), printed::toString);

            assertTrue(s.run("as Alex hyperbench spawn nothing")
                    .contains("[to Alex] There is no model 'nothing'. Try /hyperbench list."));
            assertTrue(s.run("as Alex hyperbench spawn spinner jump")
                    .contains("[to Alex] spinner has no animation 'jump'; it has spin."));
            assertEquals(4, modelEntities().size());
        }
    }

    @Test
    void playedBackwardsTheEffectsFireAndAStoppedAnimationLeavesItsPose(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir, Map.of("plugins/ZenleNix/scripts/keyframes.txt",
                "on model keyframe:\n    say keyframe {text}\n"), SPINNER)) {
            s.run("join Alex");
            // as another plugin does it, through the model's animator
            ModelInstance m = s.plugin.models().spawn("spinner",
                    new Location(Bukkit.getWorld("world"), 0.5, 64, 5.5, 0, 0), null);
            String rest = partRotation(s);
            m.animator().play("spin", PlayMode.LOOP, -1.0);
            String printed = String.join("\n", s.ticks(24));
            assertTrue(printed.contains("[sound] entity.pig.ambient at 0.5 64 5.5"), printed);
            assertTrue(printed.contains("[particle] minecraft:flame x1 at 0.5 65 5.5"), printed);
            assertTrue(printed.contains("[Server] keyframe boom"), printed);
            // stopped while paused, the model goes back to its rest pose
            m.animator().pause();
            s.ticks(4);
            assertNotEquals(rest, partRotation(s));
            m.animator().stop("spin");
            s.ticks(4);
            assertEquals(rest, partRotation(s));
        }
    }

    @Test
    void placedModelsAreKeptListedRemovedAndComeBackAfterARestart(@TempDir Path dir) throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of(), SPINNER)) {
            s.run("join Alex");
            s.run("op Alex");
            assertTrue(s.run("as Alex hyperbench place spinner").contains("[to Alex] Placed spinner in front of you"
                    + " and kept it as 'spinner-1'. It comes back after restarts; /hyperbench removenearest takes it away."));
            s.run("tp Alex 20 64 0 90 0");
            s.run("as Alex hyperbench place spinner far");
            // a refused id takes back the model placed for it
            assertTrue(s.run("as Alex hyperbench place spinner bad!id").contains("[to Alex] /hyperbench place failed:"
                    + " A kept model's id is letters, digits, _ and - (at most 64), not 'bad!id'"));
            assertEquals(8, modelEntities().size());
        }
        // restart: a new server on the same folder
        try (TestServer s = TestServer.start(dir, Map.of(), SPINNER)) {
            s.run("join Alex");
            s.run("op Alex");
            assertEquals(List.of("[to Alex] 2 kept models:",
                    "[to Alex] - spinner-1 (spinner at 1, 64, 4 in world; spawned)",
                    "[to Alex] - far (spinner at 17, 64, 0 in world; spawned)"), s.run("as Alex hyperbench kept").subList(1, 4));
            List<String> roots = modelEntities().stream().filter(e -> e.getPassengers().size() > 0)
                    .map(e -> Math.round(e.getLocation().getX()) + " " + Math.round(e.getLocation().getZ())).toList();
            assertEquals(List.of("1 4", "17 0"), roots);
            assertTrue(s.run("as Alex hyperbench removenearest")
                    .contains("[to Alex] Removed spinner and forgot kept model 'spinner-1'."));
            s.run("tp Alex 40 64 40");
            assertTrue(s.run("as Alex hyperbench removenearest")
                    .contains("[to Alex] There is no model within 10 blocks of you."));
            assertEquals(4, modelEntities().size());
            String placed = Files.readString(dir.resolve("plugins/HyperBench/placed.yml"));
            assertTrue(placed.contains("far:") && !placed.contains("spinner-1"), placed);
        }
        // a record whose colour can't be put back spawns nothing, however often it is retried
        Path placed = dir.resolve("plugins/HyperBench/placed.yml");
        Files.writeString(placed, Files.readString(placed) + "  colour: 16777216\n");
        try (TestServer s = TestServer.start(dir, Map.of(), SPINNER)) {
            s.ticks(200);
            assertEquals(List.of(), modelEntities());
            assertTrue(s.run("hyperbench kept").contains("- far (spinner at 17, 64, 0 in world; not spawned now)"));
        }
    }

    @Test
    void testdriveMovesAModelAnotherPluginLetAPlayerDrive(@TempDir Path dir) {
        try (TestServer s = TestServer.start(dir, Map.of(), SPINNER)) {
            s.run("join Alex");
            Player alex = Bukkit.getPlayerExact("Alex");
            // as another plugin does it: seat the player on a model and let them drive
            HyperBenchPlugin hb = (HyperBenchPlugin) Bukkit.getPluginManager().getPlugin("HyperBench");
            ModelInstance m = hb.models().spawn("spinner", new Location(alex.getWorld(), 0.5, 64, 5.5, 0, 0), null);
            m.ride(alex, null, null);
            m.startDriving(alex);
            assertTrue(s.run("hyperbench testdrive forward 10").contains("Test keys forward held for 10 ticks by 1 driver."));
            s.server.tick(15);
            // 10 ticks at 5 blocks a second along the model's facing (+z), the rider carried along
            assertEquals(8.0, m.location().getZ(), 1e-6);
            assertEquals(0.5, m.location().getX(), 1e-6);
            assertEquals(8.0, alex.getLocation().getZ(), 1e-6);
        }
    }
}
