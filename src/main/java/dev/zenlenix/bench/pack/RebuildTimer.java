/*
 * Debounces rebuild requests. Any thread bumps an atomic counter; a single ticking thread compares
 * it with the count last handled and restarts the quiet count whenever new requests appear. tick
 * keeps returning true until handled() records the counter.
 */
package dev.zenlenix.bench.pack;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The debounce behind pack rebuilds, counted in ticks.
 *
 * <p>{@linkplain #request Requests} may come from any thread, while {@linkplain #tick the tick} and
 * {@link #handled} are meant to run on one thread, and a tick costs a counter read whenever nothing has
 * been asked.
 */
public final class RebuildTimer {

    /** Ticks of quiet after the last request before a rebuild. */
    public static final int QUIET_TICKS = 10;

    /** The longest a pending request waits, in ticks, however busy the requests keep coming. */
    public static final int LONGEST_TICKS = 100;

    /**
     * Only this field is shared across threads; the plain fields below belong to the ticking
     * thread.
     */
    private final AtomicLong requests = new AtomicLong();

    private long handled;
    private long seen;
    private int quiet;
    private int waited;

    /** Record that the source changed. Callable from any thread. */
    public void request() {
        requests.incrementAndGet();
    }

    /** Whether a request has arrived that no pass has covered. */
    public boolean pending() {
        return requests.get() != handled;
    }

    /**
     * Pass one tick, returning whether the pause is up.
     *
     * <p>True when requests have stopped for more than {@link #QUIET_TICKS}, or when something has been
     * waiting for more than {@link #LONGEST_TICKS}.
     */
    public boolean tick() {
        long now = requests.get();
        // The early return leaves quiet and waited untouched, so an idle timer does no counting.
        if (now == handled) return false;

        // A new count since the last tick restarts quiet but not waited. Traced: one request then
        // silence reaches quiet 11 on the eleventh tick, so true; a request every tick holds quiet
        // at 1 until waited hits 101 on tick 101.
        if (now != seen) {
            seen = now;
            quiet = 0;
        }
        quiet++;
        waited++;
        return quiet > QUIET_TICKS || waited > LONGEST_TICKS;
    }

    /**
     * Mark everything requested so far as covered; requests that arrive afterwards start the clock again.
     */
    public void handled() {
        // The counter is read again here, so requests that arrived after the last tick but before
        // this call are covered too.
        handled = requests.get();
        seen = handled;
        quiet = 0;
        waited = 0;
    }
}
