/*
 * Schedules resource pack rebuilds so that gathering plugin files and using the result run on the
 * game thread, while the slow finishing step runs on the pool. tick drives everything: it counts
 * how long a pass has been held, and when the timer fires it collects the files, bumps number and
 * hands build to Work.async. build returns its result through Work.main, where use and settle run.
 * The number field is shared with the pool thread, which reads it through the current supplier so
 * a superseded pass can stop early; any result whose number is stale is dropped. settle is the
 * only place that syncs; it resets the hold counter, as does a tick that finds nothing waiting.
 */
package dev.zenlenix.bench.pack;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the resource pack builds: requests are coalesced by a timer, and a pass runs in three parts.
 * <ul>
 *   <li>collect, on the game thread: the plugin contributions are gathered.</li>
 *   <li>build, on the pool thread: the pack is finished from what was collected.</li>
 *   <li>use, on the game thread: the pack is put to use and synced. The old pack stays if the
 *       build went wrong.</li>
 * </ul>
 * Each pass has a number; a pass whose number is no longer the newest is ignored when it comes
 * back. While a pass is out or due, {@link #holding} is true, but for at most
 * {@link #LONGEST_HOLD} ticks, after which the pack is synced anyway.
 */
public final class PackBuilds {

    /** How many ticks a pending pass may hold before the pack is synced anyway. */
    public static final int LONGEST_HOLD = 200;

    private final Work work;
    private final RebuildTimer timer = new RebuildTimer();
    private boolean started;
    private boolean building;
    /**
     * Volatile because request may be called off the game thread, which then reads these flags.
     */
    private volatile boolean collecting;
    private volatile boolean using;
    /** Pass number: only the newest pass's result is used. */
    private volatile int number;
    /**
     * Counts consecutive ticks spent waiting; settle resets it, and so does any tick that finds
     * nothing waiting.
     */
    private int held;

    public PackBuilds(Work work) {
        this.work = work;
    }

    /** A change worth a rebuild. */
    public void request(boolean onMainThread) {
        // requests from the game thread while collecting or using come from the pass itself
        if (onMainThread && (collecting || using)) return;
        timer.request();
    }

    /** A change worth a rebuild. */
    public void changed() {
        timer.request();
    }

    public boolean holding() {
        // Always true before start has run. After that it stays true while waiting, until held
        // passes 200; on the 201st waiting tick, tick syncs anyway and settle resets the count.
        return !started || held <= LONGEST_HOLD && waiting();
    }

    /** A build is out, or one is due. */
    private boolean waiting() {
        // && binds tighter than ||, so a due request only counts while the work is ready.
        return building || timer.pending() && work.ready();
    }

    /** The first build and its sync. */
    public void start() {
        if (started) return;
        try {
            if (work.ready()) now();
        } catch (Throwable e) {
            warn("Could not build the resource pack (" + oneLine(e) + "); continuing without one.");
        } finally {
            // started is set even if the first build throws, so ticks run from then on;
            // settle(false) then syncs unless a build is out or due.
            started = true;
            settle(false);
        }
    }

    /** Builds synchronously and uses the pack; returns whether it changed. */
    public boolean now() {
        List<PackMerger.Contribution> files = collect();
        // The bump makes any outstanding pool pass stale, which is why building can be cleared at
        // once; the supplier turns false if yet another pass starts meanwhile.
        int mine = ++number; // a pass that is out is ignored from now on
        building = false;
        return use(work.finish(files, work::warn, () -> mine == number));
    }

    /** Makes the running build's result be ignored. */
    public void cancel() {
        number++;
        building = false;
    }

    private List<PackMerger.Contribution> collect() {
        timer.handled();
        collecting = true;
        try {
            return work.collect();
        } finally {
            collecting = false;
        }
    }

    private boolean use(BuiltPack pack) {
        using = true;
        try {
            return work.use(pack);
        } finally {
            using = false;
        }
    }

    /** Once per tick, on the game thread. */
    public void tick() {
        if (!started) return;
        held = waiting() ? held + 1 : 0;
        if (held > LONGEST_HOLD) settle(true); // held too long: sync anyway
        // Only one async build runs at a time, so a request that falls due waits for the
        // outstanding one.
        if (building || !work.ready() || !timer.tick()) return;
        // If collect throws, mine still equals number, so failed reports the error and syncs.
        int mine = number;
        try {
            List<PackMerger.Contribution> files = collect();
            mine = ++number;
            building = true;
            // A fresh copy is needed because mine is reassigned, and the lambda needs an
            // effectively final value.
            int run = mine;
            work.async(() -> build(run, files));
        } catch (Throwable e) {
            failed(mine, e);
        }
    }

    /** Runs on the pool thread; the result is handled back on the game thread. */
    private void build(int run, List<PackMerger.Contribution> files) {
        List<String> notes = new ArrayList<>();
        // One-element arrays carry the result and the error from the pool thread into the
        // game-thread callback.
        BuiltPack[] built = new BuiltPack[1];
        Throwable[] wrong = new Throwable[1];
        try {
            built[0] = work.finish(files, notes::add, () -> run == number);
        } catch (Throwable e) {
            wrong[0] = e;
        }
        work.main(() -> {
            // A newer pass or a cancel happened meanwhile, so this result is dropped and nothing
            // is synced here.
            if (run != number) return;
            if (wrong[0] != null) {
                failed(run, wrong[0]);
                return;
            }
            // changed stays true if use throws, so settle(false) then syncs only when nothing else
            // is waiting; an unchanged pack gets settle(true) and is synced at once.
            boolean changed = true;
            building = false;
            try {
                notes.forEach(work::warn);
                changed = use(built[0]);
            } catch (Throwable e) {
                warn("Could not use the resource pack (" + oneLine(e) + ").");
            } finally {
                settle(!changed);
            }
        });
    }

    private void failed(int run, Throwable e) {
        if (run != number) return;
        building = false;
        try {
            warn("Could not build the resource pack again (" + oneLine(e) + "); the old one stays.");
        } finally {
            // settle(true) sends the old pack at once instead of waiting out the hold.
            settle(true);
        }
    }

    /** Syncs the pack, unless {@code always} is false and a build is still out or due. */
    private void settle(boolean always) {
        if (!always && waiting()) return;
        held = 0;
        try {
            work.sync();
        } catch (Throwable e) {
            warn("Could not send the resource pack (" + oneLine(e) + ").");
        }
    }

    private void warn(String line) {
        work.warn(line);
    }

    /** The throwable's text on one line. */
    public static String oneLine(Throwable e) {
        // Objects.toString covers a toString that returns null. Each run of line breaks, with the
        // spaces around it, becomes one space, so "a\n   b" becomes "a b".
        return Objects.toString(e.toString(), "error").replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }

    /** The operations a pass needs from the plugin. */
    public interface Work {
        /**
         * While this is false, tick starts no pass and a due request does not count as waiting.
         */
        boolean ready();
        /** Game thread. Gathers the contributions. */
        List<PackMerger.Contribution> collect();
        /** Pool thread. {@code current} says whether this is still the newest pass. */
        BuiltPack finish(List<PackMerger.Contribution> contributions,
                Consumer<String> notes, BooleanSupplier current);
        /** Game thread. Puts the pack to use; returns whether it changed. */
        boolean use(BuiltPack pack);
        /** Game thread. Sends the pack. */
        void sync();
        /** Hands {@code work} to the pool. */
        void async(Runnable work);
        /** Hands {@code done} to the game thread. */
        void main(Runnable done);
        void warn(String line);
    }
}
