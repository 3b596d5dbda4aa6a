/*
 * Immutable runtime form of an effect sequence, created only through its Builder. The builder
 * gathers metadata, timed actions and particle layers, and build derives two durations: the sum of
 * every action's delay plus duration, and the longest particle layer. Lists are copied at build
 * time and exposed read-only, so later changes to the builder do not reach a built sequence.
 */
package in.ixvevan.labaide.effect.runtime;

import in.ixvevan.labaide.effect.animation.ParticleLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class EffectSequence {

    private final String id;
    private final String displayName;
    private final String description;
    private final boolean loop;
    private final long cooldownTicks;
    private final EffectAnchor anchor;
    private final List<EffectAction> actions;
    /**
     * Actions are summed, not overlapped: two actions with delay 5 and duration 10 each give 30.
     */
    private final long totalDurationTicks;
    private final List<ParticleLayer> particleLayers;
    /**
     * Longest particle layer duration, or 0 when there are no layers.
     */
    private final long animationDurationTicks;

    /**
     * Scalar metadata is read straight from the builder, while lists and durations come in as
     * arguments so that build can pass copied and computed values.
     */
    private EffectSequence(
        Builder builder,
        List<EffectAction> actions,
        List<ParticleLayer> particleLayers,
        long totalDurationTicks,
        long animationDurationTicks
    ) {
        this.id = builder.id;
        this.displayName = builder.displayName;
        this.description = builder.description;
        this.loop = builder.loop;
        this.cooldownTicks = builder.cooldownTicks;
        this.anchor = builder.anchor;
        this.actions = Collections.unmodifiableList(actions);
        this.totalDurationTicks = totalDurationTicks;
        this.particleLayers = Collections.unmodifiableList(particleLayers);
        this.animationDurationTicks = animationDurationTicks;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public boolean loop() {
        return loop;
    }

    public long cooldownTicks() {
        return cooldownTicks;
    }

    public EffectAnchor anchor() {
        return anchor;
    }

    public List<EffectAction> actions() {
        return actions;
    }

    public long totalDurationTicks() {
        return totalDurationTicks;
    }

    public List<ParticleLayer> particleLayers() {
        return particleLayers;
    }

    public long animationDurationTicks() {
        return animationDurationTicks;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final String id;
        private String displayName;
        private String description;
        private boolean loop;
        private long cooldownTicks;
        /**
         * Defaults to ORIGIN, and anchor(null) restores that default, so a built sequence never
         * holds a null anchor.
         */
        private EffectAnchor anchor = EffectAnchor.ORIGIN;
        private final List<EffectAction> actions = new ArrayList<>();
        private final List<ParticleLayer> particleLayers = new ArrayList<>();

        private Builder(String id) {
            // The id is the only required value; null fails here with a NullPointerException that
            // names id.
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder loop(boolean loop) {
            this.loop = loop;
            return this;
        }

        /**
         * No range check is done, so a negative cooldown is stored as given.
         */
        public Builder cooldownTicks(long cooldownTicks) {
            this.cooldownTicks = cooldownTicks;
            return this;
        }

        public Builder anchor(EffectAnchor anchor) {
            this.anchor = anchor == null ? EffectAnchor.ORIGIN : anchor;
            return this;
        }

        public Builder addAction(EffectAction action) {
            // Nulls are rejected as they are added, which also keeps List.copyOf in build from
            // failing.
            this.actions.add(Objects.requireNonNull(action, "action"));
            return this;
        }

        public Builder addParticleLayer(ParticleLayer layer) {
            this.particleLayers.add(Objects.requireNonNull(layer, "layer"));
            return this;
        }

        /**
         * Negative delays or durations count as zero. Example: actions (delay 20, duration 40) and
         * (delay -5, duration 10) give 20 + 40 + 0 + 10 = 70 ticks. The long addition is unchecked
         * and wraps on overflow.
         */
        public EffectSequence build() {
            long total = 0L;
            for (EffectAction action : actions) {
                total += Math.max(0, action.delayTicks());
                total += Math.max(0, action.durationTicks());
            }
            // Layer durations are not clamped, so the result is the raw maximum; with no layers it
            // is 0.
            long animationDuration = particleLayers.stream()
                .mapToLong(ParticleLayer::durationTicks)
                .max()
                .orElse(0L);
            // List.copyOf snapshots both lists, so reusing the builder after build does not affect
            // this sequence.
            return new EffectSequence(this, List.copyOf(actions), List.copyOf(particleLayers), total, animationDuration);
        }
    }
}
