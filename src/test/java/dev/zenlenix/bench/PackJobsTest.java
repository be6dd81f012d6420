/*
 * In the stand-in server: enable builds and writes the pack, /hyperbench
 * reload|list|pack with tab completion and the permission, serving the URL a player is sent (game
 * port, fallback port, pack.url) and sending the pack on join and after a changing reload.
 */
package dev.zenlenix.bench;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.bench.pack.PackSender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a server in its own temporary folder, drives it through s.run commands and
 * ticks, then checks printed lines, written files and served URLs.
 */
class PackJobsTest {
    /**
     * The crate model's resource path, which ApiJobsTest uses as well.
     */
    static final String CRATE = "pack/models/crate.bbmodel";
    /**
     * The exact line printed at enable when the models folder is empty; the test matches it in
     * full.
     */
    static final String NO_PACK = "[HyperBench] No models in plugins/HyperBench/models yet; no resource pack is sent.";
    /**
     * One shared client, held to HTTP/1.1, for every fetch of a served pack URL.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dir;

    /** The lines printed while {@code run} runs (server start-up included). */
    static <T> T printed(List<String> into, Supplier<T> run) {
        // System.out is swapped for an auto-flushing buffer while run runs. The finally restores
        // it and appends the buffer even when run throws, so lines printed before a failure still
        // reach into.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            return run.get();
        } finally {
            System.setOut(out);
            into.addAll(buf.toString().lines().toList());
        }
    }

    static Path data(TestServer s) {
        return s.folder.resolve("plugins/HyperBench");
    }

    /** The URL in the last "[pack to NAME] add" line. */
    static String sentUrl(List<String> lines) {
        // reduce keeps the last matching line, and orElseThrow fails when no pack was sent.
        String line = lines.stream().filter(l -> l.contains("] add ")).reduce((a, b) -> b).orElseThrow();
        // Split on spaces, "[pack to NAME] add ID URL" puts the URL at index 5: "[pack", "to",
        // "NAME]", "add", "ID", URL.
        return line.split(" ")[5];
    }

    static byte[] get(String url) throws Exception {
        // The five-second timeout keeps a dead port from hanging the test. A refused connection
        // throws IOException, which the last test expects.
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(5)).build();
        HttpResponse<byte[]> r = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode(), url);
        return r.body();
    }

    /**
     * Asserting that from is present makes a changed default fail here, not pass as a silent
     * no-op; replace changes every occurrence.
     */
    static void edit(Path file, String from, String to) throws IOException {
        String text = Files.readString(file);
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void enableBuildsThePackAndEmptyFolderSaysNoPack() throws Exception {
        // The server runs in dir/models, so the second server in dir/empty starts from an empty
        // folder.
        try (TestServer s = TestServer.start(dir.resolve("models"), Map.of(), CRATE)) {
            BuiltPack pack = s.plugin.currentPack();
            byte[] zip = Files.readAllBytes(data(s).resolve("pack.zip"));
            // The file on disk matches the pack held in memory byte for byte, and its SHA-1
            // matches the reported hash.
            assertArrayEquals(pack.zip(), zip);
            assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip)), pack.sha1());
            assertTrue(s.plugin.library().get("crate").isPresent());
            String ids = Files.readString(data(s).resolve("ids.yml"));
            assertEquals(2, pack.parts().get("crate").size());
            // Each crate part must appear in ids.yml as a line "crate.KEY: DATA" ending in a
            // newline.
            pack.parts().get("crate").forEach((key, part) ->
                    assertTrue(ids.contains("crate." + key + ": " + part.customModelData() + "\n"), ids));
        }
        List<String> lines = new java.util.ArrayList<>();
        // Wrapping start in printed captures start-up output, where the no-pack line appears.
        try (TestServer s = printed(lines, () -> TestServer.start(dir.resolve("empty"), Map.of()))) {
            assertTrue(lines.contains(NO_PACK), lines::toString);
            assertFalse(s.plugin.currentPack().hasContent());
            assertEquals(List.of("No pack: there are no models, so nothing is built or served."), s.run("hyperbench pack"));
        }
    }

    @Test
    void reloadListPackTabAndPermission() throws Exception {
        try (TestServer s = TestServer.start(dir, Map.of(), CRATE)) {
            s.run("join Alex");
            Player alex = s.server.worlds().getPlayerExact("Alex");
            PluginCommand cmd = s.plugin.getCommand("hyperbench");
            assertEquals(List.of("Alex issued server command: /hyperbench reload",
                    "[to Alex] You do not have permission to use /hyperbench."), s.run("as Alex hyperbench reload"));
            // Without permission, tab completion offers nothing; once opped, "sP" completes to
            // spawn regardless of case.
            assertEquals(List.of(), cmd.getTabCompleter().onTabComplete(alex, cmd, "hyperbench", new String[]{""}));
            s.run("op Alex");
            assertEquals(List.of("spawn"), cmd.getTabCompleter().onTabComplete(alex, cmd, "hyperbench", new String[]{"sP"}));

            // Adding models changes the pack; a broken one is skipped and leaves the pack as it was.
            Path models = data(s).resolve("models");
            // Copied into the running server's models folder; only the reload below picks them up.
            TestServer.copy("models/textured.bbmodel", models.resolve("textured.bbmodel"));
            TestServer.copy("models/free.bbmodel", models.resolve("free.bbmodel"));
            String before = s.plugin.currentPack().sha1();
            // 3 models and 5 bones: crate 3, free 1 and textured 1 give 3 + 1 + 1 = 5, and free's
            // single animation gives 1 animation.
            assertTrue(s.run("hyperbench reload").contains("Reloaded: 3 models, 5 bones, 1 animation; pack changed and resent."));
            String added = s.plugin.currentPack().sha1();
            assertNotEquals(before, added);
            TestServer.copy("models/broken.bbmodel", models.resolve("broken.bbmodel"));
            List<String> broken = s.run("hyperbench reload");
            assertTrue(broken.stream().anyMatch(l -> l.startsWith("[HyperBench] Skipped broken.bbmodel: ")), broken::toString);
            assertTrue(broken.contains("Reloaded: 3 models, 5 bones, 1 animation; pack unchanged."), broken::toString);
            // Skipping the broken model leaves the same three models, so the hash stays added.
            assertEquals(added, s.plugin.currentPack().sha1());
            // A reload that fails (ids.yml cannot be written) keeps the old pack and models.
            Files.delete(data(s).resolve("ids.yml"));
            // A directory named ids.yml makes writing the ids fail. Deleting free.bbmodel shows
            // the failed reload also keeps the models it would have dropped.
            Files.createDirectory(data(s).resolve("ids.yml"));
            Files.delete(models.resolve("free.bbmodel"));
            assertTrue(s.run("hyperbench reload").stream().anyMatch(l -> l.startsWith("Reload failed: ")));
            assertEquals(added, s.plugin.currentPack().sha1());
            assertEquals(3, s.plugin.library().all().size());

            assertEquals(List.of("3 models:", "- crate (Generic, 3 bones, 0 animations)",
                    "- free (Generic, 1 bone, 1 animation)", "- textured (Generic, 1 bone, 0 animations)",
                    "Spawned now: 0 models, 0 entities tracked"), s.run("hyperbench list"));
            int port = s.server.getPort();
            // The pack is served on the game port at /hyperbench/ followed by the pack's hash and
            // .zip.
            String url = "http://127.0.0.1:" + port + "/hyperbench/" + added + ".zip";
            assertEquals(List.of("Alex issued server command: /hyperbench pack",
                    "[to Alex] Pack file: " + data(s).resolve("pack.zip").toAbsolutePath(),
                    "[to Alex] SHA-1: " + added, "[to Alex] Served: on the game port (" + port + ")",
                    "[to Alex] URL for you: " + url), s.run("as Alex hyperbench pack"));
            // After spawn and a model name matched regardless of case, the third argument
            // completes that model's animations.
            assertEquals(List.of("spin"), cmd.getTabCompleter().onTabComplete(alex, cmd, "hyperbench",
                    new String[]{"spawn", "FREE", ""}));
            assertEquals(List.of("crate"), cmd.getTabCompleter().onTabComplete(alex, cmd, "hyperbench",
                    new String[]{"give", "c"}));
        }
    }

    @Test
    void theSentUrlFetchesThePackOnTheGamePortTheFallbackPortOrNotAtAll() throws Exception {
        int free;
        // Binding port 0 on loopback and closing the socket yields a port number for the fallback
        // server to take.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            free = socket.getLocalPort();
        }
        try (TestServer s = TestServer.start(dir, Map.of(), CRATE)) {
            s.run("join Alex");
            // Two ticks let the join's pack send happen before the URL is read.
            String game = sentUrl(s.ticks(2));
            byte[] zip = Files.readAllBytes(data(s).resolve("pack.zip"));
            assertTrue(game.startsWith("http://127.0.0.1:" + s.server.getPort() + "/"), game);
            assertArrayEquals(zip, get(game));

            Path config = data(s).resolve("config.yml");
            edit(config, "port: 25599", "port: " + free);
            // With the game port turned off and the fallback port set, the reload resends a URL
            // that differs only in the port.
            edit(config, "through-game-port: true", "through-game-port: false");
            String fallback = sentUrl(s.run("hyperbench reload"));
            assertEquals(game.replace(":" + s.server.getPort() + "/", ":" + free + "/"), fallback);
            assertArrayEquals(zip, get(fallback));

            // A set pack.url is sent as given; both local addresses then stop answering, so both
            // fetches throw IOException.
            edit(config, "url: \"\"", "url: \"http://127.0.0.1:1/p.zip\"");
            assertEquals("http://127.0.0.1:1/p.zip", sentUrl(s.run("hyperbench reload")));
            assertThrows(IOException.class, () -> get(fallback));
            assertThrows(IOException.class, () -> get(game));
        }
    }

    @Test
    void aJoiningPlayerGetsThePackAndAChangingReloadResendsIt() throws Exception {
        Map<String, String> config = Map.of("plugins/HyperBench/config.yml",
                "pack:\n  prompt: \"Take it\"\n  required: true\n");
        try (TestServer s = TestServer.start(dir, config, CRATE)) {
            String sha = s.plugin.currentPack().sha1();
            String url = "http://127.0.0.1:" + s.server.getPort() + "/hyperbench/" + sha + ".zip";
            s.run("join Alex");
            assertTrue(s.ticks(2).contains("[pack to Alex] add " + PackSender.PACK_ID + " " + url + " sha1 " + sha
                    + " prompt \"Take it\" required true"));
            // A reload that leaves the pack unchanged sends players nothing.
            assertFalse(s.run("hyperbench reload").stream().anyMatch(l -> l.startsWith("[pack to")));

            // Raising one cube's top from 8 to 10 changes the geometry, so the hash changes and
            // the pack is resent.
            edit(data(s).resolve("models/crate.bbmodel"), "\"to\":[4,8,4]", "\"to\":[4,10,4]");
            List<String> lines = s.run("hyperbench reload");
            String changed = s.plugin.currentPack().sha1();
            assertNotEquals(sha, changed);
            // Joined players see the old pack removed, then the new one added with the same prompt
            // and required flag, before the summary line.
            assertEquals(List.of("[pack to Alex] remove " + PackSender.PACK_ID,
                    "[pack to Alex] add " + PackSender.PACK_ID + " " + url.replace(sha, changed) + " sha1 " + changed
                            + " prompt \"Take it\" required true",
                    "Reloaded: 1 model, 3 bones, 0 animations; pack changed and resent."),
                    lines.stream().filter(l -> l.startsWith("[pack to") || l.startsWith("Reloaded")).toList());
        }
    }
}
