/*
 * Runs a small JDK HTTP server that hands out the pack zip. start caps request time, binds one
 * context for every path and runs requests on a fixed pool of daemon threads; stop shuts both
 * down. handle reads the pack through the supplier on each request, via PackBytes.match, so it
 * answers with whatever pack is current.
 */
package dev.zenlenix.bench.pack;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/** Serves the current pack zip over plain HTTP.
 *
 *  <p>Only GET and HEAD on a path {@link PackBytes#match} accepts are answered; anything else gets
 *  404. The pack is a supplier, not a snapshot, so a rebuilt pack is served under the same URL. */
public final class FallbackServer {
    /** Worker threads serving requests. */
    static final int THREADS = 4;
    /** JDK HTTP server property bounding the time of a request, in seconds. */
    static final String MAX_REQ_TIME = "sun.net.httpserver.maxReqTime";

    private final int port;
    private final Supplier<BuiltPack> pack;
    private HttpServer server;
    private ExecutorService pool;

    public FallbackServer(int port, Supplier<BuiltPack> pack) {
        this.port = port;
        this.pack = pack;
    }

    /** @throws IOException when the server cannot be created. */
    public void start() throws IOException {
        // Set before the server is created, so the limit is in place when it starts.
        limitRequestTime();
        // A backlog of 0 lets the system choose the default queue length.
        var server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        // Daemon workers never keep the JVM alive.
        var n = new AtomicInteger();
        var threads = Executors.newFixedThreadPool(THREADS, r -> {
            var t = new Thread(r, "HyperBench pack server " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.start();
        // The fields are set only after start succeeds, so a failed start leaves stop with nothing
        // to close.
        this.server = server;
        this.pool = threads;
    }

    /** Idempotent: nothing to stop when start never ran or failed. */
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the listener without waiting for open exchanges; shutdownNow
            // then interrupts the workers.
            server.stop(0);
            server = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    /** Sets a ten-second request limit unless one is already configured; a refused write keeps
     *  the default. */
    private static void limitRequestTime() {
        try {
            if (System.getProperty(MAX_REQ_TIME) == null) System.setProperty(MAX_REQ_TIME, "10");
        } catch (SecurityException ignored) {
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        // try-with-resources closes the exchange on every path, including the early 404 and HEAD
        // returns.
        try (ex) {
            boolean head = ex.getRequestMethod().equals("HEAD");
            // The raw path is passed undecoded, so percent-escapes reach match exactly as sent.
            PackBytes.Body body = head || ex.getRequestMethod().equals("GET")
                    ? PackBytes.match(pack, ex.getRequestURI().getRawPath())
                    : null;
            if (body == null) {
                // Unknown paths and methods other than GET/HEAD.
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            if (head) {
                // Declare the length without sending a body.
                ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length()));
                ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
                return;
            }
            // The declared length is body.length(), and body.bytes is then written in one call.
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length());
            try (var out = ex.getResponseBody()) {
                out.write(body.bytes);
            }
        }
    }
}
