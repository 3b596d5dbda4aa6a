// Stand-in for the Paper (Minecraft) server that loads a plugin: it schedules and records, nothing more.
package in.ixvevan.labaide.stub.server;

import java.util.PriorityQueue;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A server whose scheduler runs tasks by ticks. Time moves only when {@link #tick(long)} is called;
 * a delay or period below one tick counts as one, as on the real server. Tasks due on the same tick
 * run in the order they were first scheduled.
 */
public final class StubServer implements Server, BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>();
    private long currentTick;
    private long created;

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(new Task(task, 0L, created++), delay);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(new Task(task, Math.max(1L, period), created++), delay);
    }

    /** Moves time on by the given number of ticks, running what falls due in each, in order. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().due <= currentTick) {
                Task task = queue.poll();
                if (task.cancelled) {
                    continue;
                }
                task.runnable.run();
                if (task.period > 0 && !task.cancelled) {
                    schedule(task, task.period);
                }
            }
        }
    }

    private Task schedule(Task task, long delay) {
        task.due = currentTick + Math.max(1L, delay);
        queue.add(task);
        return task;
    }

    private static final class Task implements BukkitTask, Comparable<Task> {
        private final Runnable runnable;
        private final long period;
        private final long order;
        private long due;
        private boolean cancelled;

        private Task(Runnable runnable, long period, long order) {
            this.runnable = runnable;
            this.period = period;
            this.order = order;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }
}
