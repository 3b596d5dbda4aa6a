/*
 * Holds the name, delay and duration that each action in this package reports through
 * EffectAction, and normalises them once at construction.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.EffectAction;

abstract class BaseEffectAction implements EffectAction {
    private final String name;
    private final long delayTicks;
    private final long durationTicks;

    protected BaseEffectAction(final String name, final long delayTicks, final long durationTicks) {
        // A null name is replaced, so name() never returns null.
        this.name = name == null ? "anonymous" : name;
        // Negative tick counts clamp to zero, so a delay of -5 becomes 0.
        this.delayTicks = Math.max(0L, delayTicks);
        this.durationTicks = Math.max(0L, durationTicks);
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public long delayTicks() {
        return this.delayTicks;
    }

    @Override
    public long durationTicks() {
        return this.durationTicks;
    }
}
