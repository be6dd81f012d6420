/*
 * Stand-in for a Minecraft server's scheduler (Spigot 1.21.4): sync tasks run on the ticking
 * thread when their tick comes, async tasks on a pool of daemon threads. A disabled plugin's tasks
 * are refused.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The tasks of all plugins; {@link #tick()} runs the due ones. */
final class Scheduler implements BukkitScheduler {
    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable run;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, long due, long period) {
            this.owner = owner;
            this.run = run;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        void run() {
            try {
                run.run();
            } catch (Throwable t) {
                StandInServer.printError("[Server] WARN Task #" + id + " for " + owner.getName()
                    + " generated an exception", t);
            }
        }
    }

    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread - " + ids.get());
        t.setDaemon(true);
        return t;
    });
    private long current;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    /** A period below 1 counts as 1, as in Bukkit. */
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin, task);
        Task t = new Task(plugin, task, 0, -1);
        async.execute(() -> {
            if (!t.cancelled) {
                t.run();
            }
        });
        return t;
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        check(plugin, task);
        Task t = new Task(plugin, task, current + Math.max(0, delay), period);
        tasks.add(t);
        return t;
    }

    private static void check(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
    }

    /** One tick: the sync tasks due by now, in order of their due tick, then of scheduling. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            current++;
            tasks.removeIf(t -> t.cancelled);
            due = tasks.stream().filter(t -> t.due <= current)
                .sorted(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id)).toList();
        }
        for (Task t : due) {
            if (t.cancelled) {
                continue;
            }
            t.run();
            synchronized (this) {
                if (t.period > 0 && !t.cancelled) {
                    t.due = current + t.period;
                } else {
                    tasks.remove(t);
                }
            }
        }
    }

    /** Cancels the plugin's tasks. */
    synchronized void cancel(Plugin plugin) {
        tasks.forEach(t -> t.cancelled |= t.owner == plugin);
    }

    /** Cancels every task and lets the async threads end once their work is done. */
    synchronized void shutdown() {
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
        async.shutdown();
    }
}
