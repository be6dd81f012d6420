/*
 * The stand-in server started in-process on a temporary folder, with HyperBench loaded from the test
 * classpath as a real server loads it from plugins/. Tests type console lines and step ticks.
 */
package dev.zenlenix.bench;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;

import standin.server.StandInServer;

public final class TestServer implements AutoCloseable {
    public final Path folder;
    public final StandInServer server;
    public final HyperBenchPlugin plugin;

    private TestServer(Path folder) {
        this.folder = folder;
        server = StandInServer.start(folder, TestServer.class.getClassLoader());
        plugin = (HyperBenchPlugin) Bukkit.getPluginManager().getPlugin("HyperBench");
    }

    /**
     * Puts the named test resources into plugins/HyperBench/models and the files (paths under the
     * server folder to their text) in place, then starts the server on a free game port and waits
     * for the first pack build.
     */
    public static TestServer start(Path folder, Map<String, String> files, String... models) {
        try {
            Path dir = Files.createDirectories(folder.resolve("plugins/HyperBench/models"));
            for (String model : models) copy(model, dir.resolve(Path.of(model).getFileName().toString()));
            Files.writeString(folder.resolve("server.properties"), "server-port=0\n");
            for (Map.Entry<String, String> f : files.entrySet()) {
                Path to = folder.resolve(f.getKey());
                Files.createDirectories(to.getParent());
                Files.writeString(to, f.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TestServer s = new TestServer(folder);
        s.settle();
        return s;
    }

    /** Copies a test resource (a path under src/test/resources) to a file. */
    public static void copy(String resource, Path to) throws IOException {
        try (InputStream in = TestServer.class.getResourceAsStream("/" + resource)) {
            if (in == null) throw new IOException("no test resource " + resource);
            Files.createDirectories(to.getParent());
            Files.copy(in, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs a console line (a command or a stand-in verb) and returns what was printed. */
    public List<String> run(String line) {
        return server.console(line);
    }

    /** Steps ticks and returns the lines printed meanwhile (those of queued model events too). */
    public List<String> ticks(int n) {
        server.addVerb("ticks", a -> server.tick(Integer.parseInt(a)));
        return run("ticks " + n);
    }

    /** Steps ticks until no pack build is pending, so the pack in use is the finished one. */
    public void settle() {
        server.tickUntil(() -> plugin.builds() != null && !plugin.builds().holding(), 2000);
        server.tick(2);
    }

    @Override
    public void close() {
        server.stop();
    }
}
