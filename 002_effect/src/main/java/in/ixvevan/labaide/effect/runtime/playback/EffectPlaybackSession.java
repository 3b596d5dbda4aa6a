package in.ixvevan.labaide.effect.runtime.playback;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.scheduler.BukkitTask;

/**
 * A handle to a running sequence. Can be used to stop animations early.
 */
public final class EffectPlaybackSession {
    private final List<BukkitTask> tasks = new ArrayList<>();

    void addTask(BukkitTask task) {
        tasks.add(task);
    }

    void removeTask(BukkitTask task) {
        tasks.remove(task);
    }

    /**
     * Cancels every task registered so far, then forgets them, so a second call does nothing.
     */
    public void cancel() {
        for (BukkitTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
