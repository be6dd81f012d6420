/*
 * Serves resource pack zips by hash path and keeps recently replaced packs reachable. match
 * resolves a request path to a Body: either the current pack through of, which caches one Body and
 * its direct buffer, or a replaced pack from OLD. replaced fills OLD, and dropOld and replaced
 * trim it by age, count and total size. All of this shared state is static and guarded by the
 * class lock, which Body.retainedBuffer also takes, so creating a buffer never races the release
 * done by of and clear.
 */
package dev.zenlenix.bench.pack;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Hands out the resource pack bytes under the path {@code /hyperbench/<sha1>.zip}. Besides the
 * current pack, a few replaced packs stay reachable by their hash for a while.
 */
public final class PackBytes {

    /** The body of the current pack. */
    private static Body cached;

    /**
     * The replaced packs by hash, oldest first. At most {@link #KEEP_PACKS} of them and
     * {@link #KEEP_BYTES} in total are kept, each for {@link #KEEP_MILLIS}.
     */
    private static final Map<String, Old> OLD = new LinkedHashMap<>(); // sha1 -> body
    /**
     * 5 * 60_000 milliseconds, that is five minutes on the clock below.
     */
    static final long KEEP_MILLIS = 5 * 60_000;
    static final int KEEP_PACKS = 3;
    /**
     * 128 MiB; a single pack larger than this is never kept.
     */
    static final long KEEP_BYTES = 128 * 1024 * 1024;
    /** Time is injected so the eviction policy can be tested without waiting out KEEP_MILLIS. */
    static LongSupplier clock = () -> System.nanoTime() / 1_000_000;

    private PackBytes() {}

    /**
     * The body served under {@code path}, ignoring a query: the current pack, or a replaced one
     * that is still kept; {@code null} otherwise.
     */
    static Body match(Supplier<BuiltPack> pack, String path) {
        int query = path.indexOf('?');
        // Only the part before '?' is compared, so /hyperbench/<hash>.zip?x=1 still matches that
        // hash.
        if (query >= 0) path = path.substring(0, query);
        BuiltPack current = pack.get();
        // The current pack is checked first, outside the lock; of takes the lock itself.
        if (current != null && path.equals("/hyperbench/" + current.sha1() + ".zip"))
            return of(current);
        // 16 is the length of "/hyperbench/" plus ".zip", so at least one hash character must
        // remain between them.
        if (!path.startsWith("/hyperbench/") || !path.endsWith(".zip") || path.length() <= 16)
            return null;
        Body body;
        synchronized (PackBytes.class) {
            // Expired packs are dropped before the lookup, so a pack past its time is never
            // served.
            dropOld();
            Old old = OLD.get(path.substring("/hyperbench/".length(), path.length() - ".zip".length()));
            body = old == null ? null : old.body;
        }
        return body;
    }

    /**
     * Keeps {@code pack} reachable by its hash for a while, unless it is empty or too big, and
     * drops what no longer fits.
     */
    public static synchronized void replaced(BuiltPack pack) {
        byte[] bytes = pack.zip();
        // An empty or oversized zip is not kept, and any earlier entry under the same hash is
        // removed.
        if (bytes.length == 0 || bytes.length > KEEP_BYTES) {
            OLD.remove(pack.sha1());
            dropOld();
            return;
        }

        OLD.remove(pack.sha1()); // LinkedHashMap does not update order on re-put
        dropOld();
        // The deadline is the current clock reading plus KEEP_MILLIS.
        OLD.put(pack.sha1(), new Old(new Body(pack.sha1(), bytes), clock.getAsLong() + KEEP_MILLIS));
        long total = 0;
        for (Old old : OLD.values()) total += old.body.length();
        Iterator<Old> evict = OLD.values().iterator();
        // Oldest entries go first. Because the new pack is the newest and at most KEEP_BYTES, it
        // always survives; for example, a kept 100 MiB pack is dropped when a 50 MiB one arrives,
        // since 150 MiB exceeds 128 MiB.
        while (OLD.size() > KEEP_PACKS || total > KEEP_BYTES) {
            total -= evict.next().body.length(); // oldest first (insertion order)
            evict.remove();
        }
    }

    /** Drop old packs whose time to live has ended. */
    public static synchronized void dropOld() {
        long now = clock.getAsLong();
        // Comparing the difference with zero, rather than now with until, stays correct even if
        // the clock values wrap.
        OLD.values().removeIf(o -> now - o.until >= 0);
    }

    /** The cached body for {@code pack}, replacing and releasing the one of another pack. */
    static synchronized Body of(BuiltPack pack) {
        Body body = cached;
        // Returning the same Body keeps its direct buffer for repeated requests of the same pack.
        if (body != null && body.sha1.equals(pack.sha1())) return body;
        // The previous body's direct buffer is released before it is replaced; duplicates already
        // handed out hold their own references.
        if (body != null) body.release();
        cached = new Body(pack.sha1(), pack.zip());
        return cached;
    }

    /** Forget all bodies. */
    static synchronized void clear() {
        OLD.clear();
        if (cached != null) {
            cached.release();
            cached = null;
        }
    }

    /**
     * The bytes of one pack. The cached body also keeps a direct buffer of them, made on the first
     * request; other bodies hand out a wrapped buffer of the array.
     */
    static final class Body {

        final String sha1;

        /** The whole pack zip. */
        final byte[] bytes;

        /** Direct copy of {@link #bytes}; released when the body stops being the cached one. */
        private ByteBuf direct;

        private Body(String sha1, byte[] bytes) {
            this.sha1 = sha1;
            this.bytes = bytes;
        }

        int length() {
            return bytes.length;
        }

        ByteBuf retainedBuffer() {
            ByteBuf out;
            synchronized (PackBytes.class) {
                // Create and retain under the lock, so the direct buffer is not released meanwhile
                if (direct == null && cached == this)
                    direct = Unpooled.directBuffer(bytes.length).writeBytes(bytes);
                // A body that is not cached, or whose buffer was released, hands out a heap
                // wrapper of the array instead.
                if (direct == null || direct.refCnt() <= 0)
                    return Unpooled.wrappedBuffer(bytes);
                // retainedDuplicate shares the memory but adds a reference the caller must
                // release, so releasing the body does not free bytes still in use elsewhere.
                out = direct.retainedDuplicate();
            }
            return out;
        }

        private void release() {
            if (direct != null) {
                direct.release();
                direct = null;
            }
        }
    }

    /**
     * until is a millisecond deadline on clock, checked by dropOld.
     */
    private record Old(Body body, long until) {}
}
