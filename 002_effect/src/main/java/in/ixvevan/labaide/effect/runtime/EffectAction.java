/*
 * Defines a timed step of a sequence: its name, its start delay and duration in ticks, and the
 * work run against a playback context.
 */
package in.ixvevan.labaide.effect.runtime;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

public interface EffectAction {
    String name();
    long delayTicks();
    long durationTicks();
    void execute(EffectExecutionContext context);
}
