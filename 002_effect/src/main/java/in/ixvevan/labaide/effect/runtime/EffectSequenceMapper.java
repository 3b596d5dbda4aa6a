/*
 * Turns a parsed sequence definition into a runtime EffectSequence. It checks that steps or
 * particle layers exist, copies metadata with defaults for missing values, converts each step and
 * layer through its factory in definition order, and lets the builder compute the durations.
 * Invalid input surfaces as unchecked exceptions, not parse exceptions.
 */
package in.ixvevan.labaide.effect.runtime;

import in.ixvevan.labaide.effect.animation.ParticleLayerFactory;
import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;
import in.ixvevan.labaide.effect.config.EffectStepDefinition;
import in.ixvevan.labaide.effect.config.ParticleLayerDefinition;
import in.ixvevan.labaide.effect.runtime.actions.EffectActionFactory;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.MiniMessage;

public final class EffectSequenceMapper {

    private final EffectActionFactory actionFactory = new EffectActionFactory();
    private final ParticleLayerFactory particleLayerFactory = new ParticleLayerFactory();

    public EffectSequenceMapper(MiniMessage miniMessage) {
        // The MiniMessage instance is accepted but not used by the mapper.
    }

    public EffectSequence map(EffectSequenceDefinition definition) {
        List<EffectStepDefinition> steps = definition.getSteps();
        List<ParticleLayerDefinition> layers = definition.getParticleLayers();
        boolean hasTimeline = steps != null && !steps.isEmpty();
        boolean hasLayers = layers != null && !layers.isEmpty();
        // Either list alone is enough, so a definition with only particle layers and no steps is
        // accepted.
        if (!hasTimeline && !hasLayers) {
            throw new IllegalArgumentException("Effect sequence " + definition.getId() + " does not define any actions or layers.");
        }

        EffectSequence.Builder builder = EffectSequence.builder(definition.getId());

        if (definition.getDisplayName() != null) {
            builder.displayName(definition.getDisplayName());
        }
        if (definition.getDescription() != null) {
            builder.description(definition.getDescription());
        }
        // Boolean.TRUE.equals maps a null loop value to false.
        builder.loop(Boolean.TRUE.equals(definition.getLoop()));
        // A missing cooldown becomes 0 ticks; otherwise the Long is unboxed as given.
        builder.cooldownTicks(definition.getCooldownTicks() == null ? 0L : definition.getCooldownTicks());
        builder.anchor(resolveAnchor(definition.getAnchor()));

        if (hasTimeline) {
            for (EffectStepDefinition step : steps) {
                builder.addAction(actionFactory.create(step));
            }
        }

        if (hasLayers) {
            for (ParticleLayerDefinition layerDefinition : layers) {
                builder.addParticleLayer(particleLayerFactory.create(layerDefinition));
            }
        }

        return builder.build();
    }

    private EffectAnchor resolveAnchor(String raw) {
        if (raw == null || raw.isBlank()) {
            return EffectAnchor.ORIGIN;
        }
        // Normalises the text before lookup, so " target-player " becomes TARGET_PLAYER; an
        // unknown name makes valueOf throw IllegalArgumentException.
        return EffectAnchor.valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    }
}
