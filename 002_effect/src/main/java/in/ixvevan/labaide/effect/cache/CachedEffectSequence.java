/*
 * Records a loaded sequence together with its source name and load instant.
 */
package in.ixvevan.labaide.effect.cache;

import in.ixvevan.labaide.effect.runtime.EffectSequence;

import java.time.Instant;

public record CachedEffectSequence(EffectSequence sequence, String source, Instant loadedAt) {
}
