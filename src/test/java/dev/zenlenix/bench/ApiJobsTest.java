/*
 * In the stand-in server, another plugin (a jar in plugins/ holding only a
 * plugin.yml whose main class is User below) uses HyperBenchApi.get(): its pack files reach the next
 * pack and leave it again, the pack and model queries answer, and PackBuiltEvent and
 * ModelsReloadedEvent reach its listener.
 */
package dev.zenlenix.bench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.bench.api.ModelsReloadedEvent;
import dev.zenlenix.bench.api.PackBuiltEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server in a fresh temporary folder, with a second plugin's jar and the
 * crate model in place, and closes it with try-with-resources; after the close, HyperBenchApi
 * reports itself unavailable.
 */
class ApiJobsTest {
    /** The other plugin; its class comes from the test class path, its plugin.yml from its jar. */
    public static final class User extends org.bukkit.plugin.java.JavaPlugin {
    }

    /**
     * A new folder per test that serves as the server folder, so plugins/, pack.zip and the data
     * folder never carry over between tests.
     */
    @TempDir
    Path dir;

    /** Writes plugins/ApiUser.jar and starts the server with the crate model. */
    TestServer start() throws IOException {
        // The jar is written before the server starts, so the server finds it among plugins/ while
        // loading; it holds only the descriptor because User already sits on the class path.
        Path jar = Files.createDirectories(dir.resolve("plugins")).resolve("ApiUser.jar");
        // Closing the ZipOutputStream finishes the archive's central directory; the jar must be
        // closed before start() or the server reads an incomplete file.
        try (OutputStream file = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("plugin.yml"));
            // The depend entry makes Bukkit enable HyperBench first, so the API exists by the time
            // ApiUser is enabled.
            zip.write(("name: ApiUser\nversion: 1\nmain: " + User.class.getName() + "\ndepend: [HyperBench]\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        // Map.of() adds no extra files, so the only model is the crate, which the exact model
        // queries below rely on.
        return TestServer.start(dir, Map.of(), PackJobsTest.CRATE);
    }

    /**
     * Reads the pack as written on disk, so it shows the last finished build and not merely what
     * has been registered.
     */
    static List<String> entries(TestServer s) throws IOException {
        try (ZipFile zip = new ZipFile(s.folder.resolve("plugins/HyperBench/pack.zip").toFile())) {
            return zip.stream().map(ZipEntry::getName).toList();
        }
    }

    /**
     * Lowercase hex, as HexFormat.of() gives, so it can be compared as a string with
     * api.packSha1().
     */
    static String sha1(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
    }

    @Test
    void anotherPluginContributesQueriesAndListens() throws Exception {
        try (TestServer s = start()) {
            // Looked up by the name in the written plugin.yml; isEnabled shows its main class was
            // loaded and started.
            Plugin owner = Bukkit.getPluginManager().getPlugin("ApiUser");
            assertTrue(owner.isEnabled());
            HyperBenchApi api = HyperBenchApi.get();
            // Events are kept in arrival order, and the listener is registered under ApiUser, so
            // delivery to another plugin's listener is what gets checked.
            List<Event> events = new ArrayList<>();
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void built(PackBuiltEvent e) { events.add(e); }

                @EventHandler
                public void reloaded(ModelsReloadedEvent e) { events.add(e); }
            }, owner);
            // The hash before any contribution; the unregister step later expects exactly this
            // hash back.
            String own = api.packSha1();
            assertFalse(entries(s).contains("assets/apiuser/lang/en_us.json"));

            // registerPack: the files, a baked block model among them, are in the next pack
            api.registerPack(owner, f -> {
                f.add("assets/apiuser/lang/en_us.json", "{\"apiuser.hi\":\"Hi\"}");
                // Adding the baked block model brings its model json and its texture, so the
                // contributor's count is 3: the lang file plus those two.
                f.add(api.blockModel("crate", BlockModelOptions.of("apiuser")));
            });
            // The pack is read only after settle, since registering alone does not write pack.zip.
            s.settle();
            Path zip = s.folder.resolve("plugins/HyperBench/pack.zip");
            assertTrue(entries(s).containsAll(List.of("assets/apiuser/lang/en_us.json",
                "assets/apiuser/models/block/crate.json", "assets/apiuser/textures/block/crate/0.png")));
            assertEquals(Map.of("ApiUser", 3), api.packContributors());
            assertEquals(sha1(zip), api.packSha1());
            assertNotEquals(own, api.packSha1());
            // The newest event is this build's; isChanged is true because its hash differs from
            // the one in own.
            PackBuiltEvent built = (PackBuiltEvent) events.get(events.size() - 1);
            assertEquals(api.packSha1(), built.getSha1());
            assertTrue(built.isChanged());

            // isPackSent and packId: a joining player gets this pack under this id
            s.run("join Alex");
            Player alex = Bukkit.getPlayerExact("Alex");
            // Three ticks give the join time to send the pack; the line reads "[pack to NAME] add
            // ID URL sha1 HASH".
            List<String> out = s.ticks(3);
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[pack to Alex] add " + api.packId() + " ")
                && l.contains("sha1 " + api.packSha1())), out::toString);
            assertTrue(api.isPackSent(alex));

            // the model queries
            assertEquals(List.of("crate"), api.modelNames());
            assertTrue(api.hasModel("crate"));
            assertFalse(api.hasModel("nope"));
            assertNull(api.modelBounds("nope"));
            ModelBounds b = api.modelBounds("crate");
            // minY of 0 puts the model's base on its origin, and maxZ equal to -minZ centres it on
            // Z.
            assertEquals(0, b.minY());
            assertEquals(0.615033, b.maxY(), 1e-6);
            assertEquals(-b.minZ(), b.maxZ(), 1e-9);
            ItemStack item = api.modelItem("crate", Material.STICK);
            assertEquals(Material.STICK, item.getType());
            // modelOf reads the persistent mark that modelItem wrote; a plain stone stack has
            // none, so it gives null.
            assertEquals("crate", api.modelOf(item));
            assertNull(api.modelOf(new ItemStack(Material.STONE)));
            // Yaw 90 and scale 2 give a transformation whose Y scale is 2.
            Transformation t = api.displayTransformation("crate", 90, 2);
            assertEquals(2, t.getScale().y(), 1e-6);
            // withPath renames only the id's path, so the crate baked here becomes
            // apiuser:block/crate2.
            BlockModel bm = api.blockModel("crate", BlockModelOptions.of("apiuser").withPath("crate2"));
            assertEquals("apiuser:block/crate2", bm.id());
            assertEquals(3, bm.elements());
            assertEquals(BlockModel.Reason.ROTATION, bm.problems().get(0).reason());

            // unregisterPack takes the files out of the next pack; requestRebuild builds the same
            assertTrue(api.unregisterPack(owner));
            // The second call finds nothing registered, so it gives false.
            assertFalse(api.unregisterPack(owner));
            s.settle();
            assertFalse(entries(s).contains("assets/apiuser/lang/en_us.json"));
            assertEquals(Map.of(), api.packContributors());
            // The same contents rebuild to the same zip bytes, so the hash returns to the
            // baseline.
            assertEquals(own, api.packSha1());
            api.requestRebuild();
            s.settle();
            // A rebuild that changes nothing reports isChanged false.
            assertFalse(((PackBuiltEvent) events.get(events.size() - 1)).isChanged());

            // ModelsReloadedEvent comes before the reload's own build
            events.clear();
            s.run("hyperbench reload");
            assertTrue(events.get(0) instanceof ModelsReloadedEvent, events::toString);
            assertTrue(events.get(1) instanceof PackBuiltEvent, events::toString);
        }
    }

    @Test
    void refusals() throws Exception {
        try (TestServer s = start()) {
            HyperBenchApi api = HyperBenchApi.get();
            Plugin owner = Bukkit.getPluginManager().getPlugin("ApiUser");
            // HyperBench can't contribute as another plugin, nor anyone off the main thread
            assertThrows(IllegalArgumentException.class, () -> api.registerPack(s.plugin, f -> {}));
            // The exception reaches handle wrapped in a CompletionException, so getCause gives the
            // IllegalStateException thrown off the main thread.
            Throwable off = CompletableFuture.runAsync(() -> api.registerPack(owner, f -> {}))
                .handle((v, e) -> e.getCause()).get();
            assertTrue(off instanceof IllegalStateException, String.valueOf(off));
            // Neither refused call left a registration.
            assertEquals(Map.of(), api.packContributors());
            assertThrows(IllegalArgumentException.class, () -> api.modelItem("nope", Material.STICK));
            assertThrows(IllegalArgumentException.class, () -> api.modelItem("crate", Material.AIR));
            // The minecraft namespace is refused as a target for baked block models.
            assertThrows(IllegalArgumentException.class, () -> api.blockModel("crate", BlockModelOptions.of("minecraft")));
            // a contributor that throws loses only its own files
            api.registerPack(owner, f -> { throw new IOException("disk gone"); });
            List<String> out = new ArrayList<>();
            // printed captures the warning printed during the build; settle's result is null only
            // because printed wants a Supplier.
            PackJobsTest.printed(out, () -> { s.settle(); return null; });
            assertTrue(out.stream().anyMatch(l -> l.contains("Pack files of ApiUser were left out")), out::toString);
            // ApiUser stays listed, with 0 files, after its contributor throws.
            assertEquals(Map.of("ApiUser", 0), api.packContributors());
        }
        // Once the server is closed, the API reports itself unavailable and get throws.
        assertFalse(HyperBenchApi.isAvailable());
        assertThrows(IllegalStateException.class, HyperBenchApi::get);
    }
}
