/*
 * Schedules an effect sequence on the server scheduler: actions run at cumulative tick delays,
 * while particle layers are driven by a separate task that fires every tick. Every scheduled
 * handle is recorded in the returned session so its cancel can stop playback. Each action run and
 * each layer tick gets a freshly built context whose anchor comes from the sequence's anchor rule
 * applied to the target.
 */
package in.ixvevan.labaide.effect.runtime.playback;

import in.ixvevan.labaide.effect.animation.ParticleLayer;
import in.ixvevan.labaide.effect.runtime.EffectAction;
import in.ixvevan.labaide.effect.runtime.EffectSequence;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Plays an effect sequence with ticks based timing.
 */
public final class EffectSequencePlayer {

    private final Plugin plugin;
    private final MiniMessage miniMessage;

    public EffectSequencePlayer(Plugin plugin, MiniMessage miniMessage) {
        this.plugin = plugin;
        this.miniMessage = miniMessage;
    }

    /**
     * The action timeline is scheduled before the layer task, and both register their tasks with
     * the same session before it is returned.
     */
    public EffectPlaybackSession play(EffectSequence sequence, EffectTarget target, TagResolver resolver) {
        EffectPlaybackSession session = new EffectPlaybackSession();
        scheduleTimeline(sequence, target, session, resolver);
        scheduleLayers(sequence, target, session, resolver);
        return session;
    }

    private void scheduleTimeline(EffectSequence sequence,
                                  EffectTarget target,
                                  EffectPlaybackSession session,
                                  TagResolver resolver) {
        Runnable schedule = () -> playOnce(sequence, target, session, resolver);
        // The first pass is scheduled at once; when looping, later passes start every repeat
        // ticks, the first one full period later, and the period is at least 20 ticks, so a 5-tick
        // sequence repeats every 20.
        schedule.run();
        if (sequence.loop()) {
            long repeat = Math.max(sequence.totalDurationTicks(), 20L);
            BukkitTask loopTask = plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, schedule, repeat, repeat);
            session.addTask(loopTask);
        }
    }

    private void playOnce(EffectSequence sequence,
                          EffectTarget target,
                          EffectPlaybackSession session,
                          TagResolver resolver) {
        long cumulativeDelay = 0L;
        for (EffectAction action : sequence.actions()) {
            // Delays add up and each duration pushes back the next action: delays 5, 0, 3 with
            // durations 10, 0, 0 give start ticks 5, 15 and 18; negative values count as zero.
            cumulativeDelay += Math.max(0L, action.delayTicks());
            long scheduledDelay = cumulativeDelay;
            // Each handle leaves the session once its action runs, so a looping sequence does not
            // keep the handles of every pass.
            BukkitTask[] task = new BukkitTask[1];
            // The one-slot array lets the lambda read its own task handle, which exists only after
            // runTaskLater returns.
            task[0] = plugin.getServer().getScheduler()
                    .runTaskLater(plugin, () -> {
                        session.removeTask(task[0]);
                        action.execute(contextFor(sequence, target, resolver));
                    }, scheduledDelay);
            session.addTask(task[0]);
            cumulativeDelay += Math.max(0L, action.durationTicks());
        }
    }

    private void scheduleLayers(EffectSequence sequence,
                                EffectTarget target,
                                EffectPlaybackSession session,
                                TagResolver resolver) {
        List<ParticleLayer> layers = sequence.particleLayers();
        if (layers.isEmpty()) {
            return;
        }
        // Clamped to at least 1, so a zero or negative animation length still gives a cancel delay
        // of 2 ticks.
        long maxDuration = Math.max(1L, sequence.animationDurationTicks());
        // A looping sequence or any looping layer keeps the layer task running until the session
        // is cancelled.
        boolean infinite = sequence.loop() || layers.stream().anyMatch(ParticleLayer::loop);

        Runnable taskLogic = new Runnable() {
            // Frame counter for this playback, shared by all layers, starting at 0 and advanced
            // once per run after every layer has ticked.
            private long tick = 0L;

            @Override
            public void run() {
                EffectExecutionContext context = contextFor(sequence, target, resolver);
                for (ParticleLayer layer : layers) {
                    layer.tick(tick, context);
                }
                tick++;
            }
        };
        BukkitTask task = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, taskLogic, 0L, 1L);
        session.addTask(task);

        if (!infinite) {
            BukkitTask cancelTask = plugin.getServer().getScheduler()
                    .runTaskLater(plugin, task::cancel, maxDuration + 1L);
            session.addTask(cancelTask);
        }
    }

    private EffectExecutionContext contextFor(EffectSequence sequence,
                                              EffectTarget target,
                                              TagResolver resolver) {
        Collection<Player> audience = target.audience();
        EffectExecutionContext baseContext = new EffectExecutionContext(
                plugin,
                audience,
                target.anchor(),
                miniMessage,
                resolver
        );
        // The target's anchor is first wrapped in a base context so the sequence's anchor rule can
        // derive the final location from it.
        Location anchor = sequence.anchor().resolve(baseContext);
        return new EffectExecutionContext(plugin, audience, anchor, miniMessage, resolver);
    }
}
