/*
 * The pack served over HTTP: on the stand-in server's game port through GamePortHook and
 * HttpSniffer, with game bytes still reaching the game, and on a port of its own by FallbackServer.
 */
package dev.zenlenix.bench.pack;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class PackServingTest {
    /**
     * A six-byte pack, so a HEAD answer must report Content-Length 6; the forty-character sha1
     * makes up the URL path.
     */
    static final BuiltPack PACK = new BuiltPack(new byte[]{'P', 'K', 3, 4, 9, 9}, "a".repeat(40), Map.of());
    /**
     * An earlier pack handed to PackBytes.replaced, after which it can still be fetched by its own
     * hash.
     */
    static final BuiltPack OLD = new BuiltPack(new byte[]{'P', 'K', 1}, "b".repeat(40), Map.of());
    /**
     * With HTTP/1.1 forced, requests go out as plain HTTP/1.1 and the client makes no HTTP/2
     * upgrade attempt.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dir;
    StandInServer server;

    /**
     * The hook and PackBytes are static, so each test uninstalls the hook, stops its server and
     * clears PackBytes before the next test runs.
     */
    @AfterEach
    void end() {
        GamePortHook.uninstall();
        if (server != null) server.stop();
        PackBytes.clear();
    }

    /**
     * Using method() with noBody lets the same helper send GET, HEAD and POST.
     */
    static HttpResponse<byte[]> get(int port, String path, String method) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
            .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Sends bytes that are not HTTP and reads what the game side answers (the stand-in echoes). */
    static byte[] game(int port, byte[] sent) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(sent);
            // The game side echoes, so readNBytes waits for as many bytes as were sent; the 5 s
            // timeout fails the test instead of hanging it.
            return s.getInputStream().readNBytes(sent.length);
        }
    }

    @Test
    void gamePortServesThePackAndPassesGameBytesOn() throws Exception {
        // With server-port=0 the OS picks the port, and the test reads it back from
        // Bukkit.getPort.
        Files.writeString(dir.resolve("server.properties"), "server-port=0\n");
        server = StandInServer.start(dir);
        int port = Bukkit.getPort();
        List<String> log = new ArrayList<>();
        // The first argument is null, and the supplier makes HttpSniffer objects that serve PACK;
        // the log is shown when the install fails.
        assertTrue(GamePortHook.install(null, () -> new HttpSniffer(() -> PACK), log::add), log::toString);
        // The Acceptor, added off the event loop, takes effect once each loop has run its queued tasks.
        for (var f : GamePortHook.findChannelFutures(server.getServer())) f.channel().eventLoop().submit(() -> { }).sync();
        PackBytes.replaced(OLD);

        // Packs are fetched at /hyperbench/<sha1>.zip; as the next request shows, a query string
        // does not change the match.
        HttpResponse<byte[]> r = get(port, "/hyperbench/" + PACK.sha1() + ".zip", "GET");
        assertEquals(200, r.statusCode());
        assertArrayEquals(PACK.zip(), r.body());
        assertArrayEquals(OLD.zip(), get(port, "/hyperbench/" + OLD.sha1() + ".zip?x=1", "GET").body());
        HttpResponse<byte[]> head = get(port, "/hyperbench/" + PACK.sha1() + ".zip", "HEAD");
        assertEquals("6", head.headers().firstValue("Content-Length").orElse(""));
        // An unknown hash and any path outside /hyperbench both give 404.
        assertEquals(404, get(port, "/hyperbench/" + "c".repeat(40) + ".zip", "GET").statusCode());
        assertEquals(404, get(port, "/pack.zip", "GET").statusCode());

        byte[] handshake = {16, 0, (byte) 0x87, 6, 9, 'l', 'o', 'c', 'a', 'l', 'h', 'o', 's', 't'};
        // Bytes that begin unlike any HTTP method reach the game and come back unchanged.
        assertArrayEquals(handshake, game(port, handshake));
        // "GE" alone might still become GET; it goes to the game once "X" rules that out.
        assertArrayEquals("GEX".getBytes(), game(port, "GEX".getBytes()));

        // After uninstall, HTTP bytes are the game's like any others.
        GamePortHook.uninstall();
        assertArrayEquals("GET / HTTP/1.1\r\n\r\n".getBytes(), game(port, "GET / HTTP/1.1\r\n\r\n".getBytes()));
    }

    @Test
    void installWithoutAServerLogsAndReturnsFalse() {
        List<String> log = new ArrayList<>();
        // No server runs in this test, so there is no game port to hook.
        assertFalse(GamePortHook.install(null, () -> new HttpSniffer(() -> PACK), log::add));
        assertEquals(1, log.size());
        assertTrue(log.get(0).startsWith("Pack server: could not hook the game port"), log.get(0));
    }

    @Test
    void fallbackServerServesThePackOnItsOwnPort() throws Exception {
        int port;
        // Asks the OS for a free port number, then closes the socket so FallbackServer can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FallbackServer fallback = new FallbackServer(port, () -> PACK);
        fallback.start();
        try {
            HttpResponse<byte[]> r = get(port, "/hyperbench/" + PACK.sha1() + ".zip", "GET");
            assertEquals(200, r.statusCode());
            assertArrayEquals(PACK.zip(), r.body());
            assertEquals("6", get(port, "/hyperbench/" + PACK.sha1() + ".zip", "HEAD")
                .headers().firstValue("Content-Length").orElse(""));
            // Only GET and HEAD are served: a POST to the pack path gets 404.
            assertEquals(404, get(port, "/hyperbench/" + PACK.sha1() + ".zip", "POST").statusCode());
            assertEquals(404, get(port, "/other", "GET").statusCode());
        } finally {
            // stop runs in finally, so the port is released even when an assertion fails.
            fallback.stop();
        }
    }
}
