/*
 * Puts an HTTP sniffer at the front of every connection accepted on the server's game port. Where
 * Paper's holder class exists, a dynamic proxy is registered as a channel-initialize listener
 * under a fixed key. Elsewhere, reflection finds the server's listening channel futures, and a
 * shared Acceptor goes first on each accepting channel; it gives every accepted child channel an
 * initializer that adds the sniffer. Only the static fields paperKey and spigotChannels record
 * what was installed, and uninstall undoes either path from them. Both public methods lock the
 * class, so an install and an uninstall never interleave.
 */
package dev.zenlenix.bench.pack;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/// Serves the pack on the game's own port. Paper's
/// ChannelInitializeListenerHolder is used where it exists; other servers get
/// the same hook installed by hand on their accepting channels.
public final class GamePortHook {
    /// Pipeline name of the sniffer on each connection.
    static final String HANDLER = "hyperbench_http";
    /**
     * Pipeline name of the Acceptor on the accepting channels; uninstall looks it up by this name
     * to remove it.
     */
    private static final String ACCEPTOR = "hyperbench_accept";

    private static final String PAPER_HOLDER =
        "io.papermc.paper.network.ChannelInitializeListenerHolder";
    private static final String PAPER_LISTENER =
        "io.papermc.paper.network.ChannelInitializeListener";

    /**
     * Non-null only after a Paper listener was registered, and it holds the key that was used;
     * uninstall passes it back to removeListener.
     */
    private static Object paperKey;
    /**
     * Accepting channels that got the Acceptor; every read and change happens under the class
     * lock.
     */
    private static final List<Channel> spigotChannels = new ArrayList<>();

    private GamePortHook() {
    }

    /// Tries to hook the game port, replacing any earlier hook. Returns
    /// whether it worked; a failure is reported through `log` and leaves
    /// nothing installed.
    public static synchronized boolean install(Plugin plugin, HttpSniffer.Factory factory, Consumer<String> log) {
        // Clearing first means a repeated install leaves only one hook, whichever path it takes.
        uninstall();
        try {
            Class<?> holder;
            try {
                // Whether this class loads is the only test that picks the Paper path over the
                // manual one.
                holder = Class.forName(PAPER_HOLDER);
            } catch (ClassNotFoundException notPaper) {
                holder = null;
            }
            if (holder != null) {
                installPaper(holder, factory);
            } else {
                installSpigot(factory);
            }
            return true;
        } catch (Throwable t) {
            // Exceptions thrown inside a reflective call arrive wrapped in
            // InvocationTargetException; the wrapped cause is reported instead, so the log names
            // the real failure.
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            log.accept("Pack server: could not hook the game port ("
                + cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage()) + ")");
            // A failure part way through (for example, the Acceptor is added to one channel and
            // the next one throws) is rolled back here, so a false result leaves nothing behind.
            uninstall();
            return false;
        }
    }

    public static synchronized void uninstall() {
        if (paperKey != null) {
            try {
                Class<?> holder = Class.forName(PAPER_HOLDER);
                Class<?> keyClass = Class.forName("net.kyori.adventure.key.Key");
                // Each failure here is swallowed, so the key is always cleared and the channel
                // cleanup below still runs.
                holder.getMethod("removeListener", keyClass).invoke(null, paperKey);
            } catch (Throwable ignored) {
            }
            paperKey = null;
        }
        for (Channel ch : spigotChannels) {
            try {
                // Netty's remove(String) throws when the name is absent, so presence is checked
                // first; a channel that was closed or already cleaned up is skipped.
                if (ch.pipeline().get(ACCEPTOR) != null) {
                    ch.pipeline().remove(ACCEPTOR);
                }
            } catch (Throwable ignored) {
            }
        }
        spigotChannels.clear();
    }

    @SuppressWarnings("unchecked")
    private static void installPaper(Class<?> holder, HttpSniffer.Factory sniff) throws Exception {
        Class<?> listenerType = Class.forName(PAPER_LISTENER);
        Class<?> keyClass = Class.forName("net.kyori.adventure.key.Key");
        // Builds the adventure key "hyperbench:http" through the static Key.key(namespace, value)
        // factory.
        Object key = keyClass.getMethod("key", String.class, String.class).invoke(null, "hyperbench", "http");
        // afterInitChannel receives the new connection's channel as its first argument. equals
        // and hashCode are answered by proxy identity and toString by a fixed name, so the holder
        // can compare and store the listener like an ordinary object.
        java.lang.reflect.InvocationHandler handler = (proxy, m, args) -> switch (m.getName()) {
            case "afterInitChannel" -> {
                addSniffer((Channel) args[0], sniff);
                yield null;
            }
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "HyperBench pack listener";
            default -> null;
        };
        // The proxy is defined in the listener interface's own class loader, so the server sees
        // the interface it expects.
        Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, handler);
        holder.getMethod("addListener", keyClass, listenerType).invoke(null, key, listener);
        // The key is stored only after addListener returns, so uninstall never tries to remove a
        // key that failed to register.
        paperKey = key;
    }

    /// Without Paper's listener, the game's accepting channels are found
    /// through the server object and a handler on each one watches the
    /// accepted connections.
    @SuppressWarnings("unchecked")
    private static void installSpigot(HttpSniffer.Factory sniff) throws Exception {
        // The Bukkit server's own getServer() method is looked up on its runtime class to reach
        // the underlying server object, whose fields are searched next.
        Object craftServer = Bukkit.getServer();
        Object minecraftServer = craftServer.getClass().getMethod("getServer").invoke(craftServer);
        List<io.netty.channel.ChannelFuture> futures = findChannelFutures(minecraftServer);
        // A missing list ends the install with an exception, which install turns into a logged
        // failure and a rollback.
        if (futures == null) {
            throw new IllegalStateException("no listening channels found on the server");
        }
        Acceptor acceptor = new Acceptor(sniff);
        for (io.netty.channel.ChannelFuture f : futures) {
            Channel ch = f.channel();
            // @Sharable on the type: one instance serves every channel.
            ch.pipeline().addFirst(ACCEPTOR, acceptor);
            // Each channel is recorded as soon as it is hooked, so a rollback after a later
            // failure still finds it.
            spigotChannels.add(ch);
        }
    }

    /// The accepting channels live in a list on some object held by the
    /// server. Every instance field of the server is tried in turn; null means
    /// no such list was found.
    @SuppressWarnings("unchecked")
    static List<io.netty.channel.ChannelFuture> findChannelFutures(Object server) throws IllegalAccessException {
        // The search walks up the superclass chain so inherited fields are searched too, and it
        // stops before Object.
        for (Class<?> c = server.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Only object-valued instance fields can hold the object that owns the list, so
                // statics, primitives and arrays are skipped.
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() || f.getType().isArray()) {
                    continue;
                }
                // Fields the module system won't open are skipped instead of failing the whole
                // search.
                if (!trySetAccessible(f)) {
                    continue;
                }
                // The search is two levels deep: each field value of the server is itself searched
                // for a list field.
                Object holder = f.get(server);
                if (holder == null) {
                    continue;
                }
                List<io.netty.channel.ChannelFuture> found = channelFutureList(holder);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /// Returns a copy of the first non-empty list field of the holder whose
    /// elements are all channel futures, taken under the list's lock.
    @SuppressWarnings("unchecked")
    private static List<io.netty.channel.ChannelFuture> channelFutureList(Object holder) throws IllegalAccessException {
        // Same superclass walk as above, this time over the holder's fields.
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || !List.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                if (!trySetAccessible(f)) {
                    continue;
                }
                Object value = f.get(holder);
                // An empty list is passed over, because no element can show what it holds.
                if (value instanceof List<?> list && !list.isEmpty()) {
                    List<io.netty.channel.ChannelFuture> copy = new ArrayList<>();
                    synchronized (list) {
                        for (Object o : list) {
                            if (!(o instanceof io.netty.channel.ChannelFuture cf)) {
                                // One element that isn't a ChannelFuture disqualifies the whole
                                // list. For example, [future, "x"] yields null here, and the
                                // search moves on to the next field.
                                copy = null;
                                break;
                            }
                            copy.add(cf);
                        }
                    }
                    if (copy != null) {
                        return copy;
                    }
                }
            }
        }
        return null;
    }

    /**
     * trySetAccessible returns false when access is refused but can still throw, for example a
     * SecurityException; either outcome counts as not accessible.
     */
    private static boolean trySetAccessible(Field f) {
        try {
            return f.trySetAccessible();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void addSniffer(Channel ch, HttpSniffer.Factory sniff) {
        // The name check keeps a channel from getting two sniffers if it is reached twice, since
        // addFirst throws on a duplicate name.
        if (ch.pipeline().get(HANDLER) == null) {
            // A fresh sniffer comes from the factory for each channel, because a
            // ByteToMessageDecoder keeps per-connection state and can't be shared.
            ch.pipeline().addFirst(HANDLER, sniff.create());
        }
    }

    /// Sits on a server's accepting channel, where each read message is a
    /// newly accepted connection. Every such connection gets an initializer
    /// that adds the sniffer to its pipeline.
    @ChannelHandler.Sharable
    static final class Acceptor extends ChannelInboundHandlerAdapter {
        /**
         * The factory is handed on to the initializer of every accepted child channel.
         */
        private final HttpSniffer.Factory factory;

        Acceptor(HttpSniffer.Factory factory) {
            this.factory = factory;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Messages that aren't channels pass through untouched.
            if (msg instanceof Channel child) {
                // Added through an initializer so the sniffer goes in once the
                // child channel is registered.
                child.pipeline().addFirst(new io.netty.channel.ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel ch) {
                        addSniffer(ch, factory);
                    }
                });
            }
            // The message is always forwarded, so later handlers on the accepting channel still
            // receive the accepted channel.
            ctx.fireChannelRead(msg);
        }
    }
}
