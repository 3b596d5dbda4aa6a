/*
 * Keeps mapped effect sequences in a ConcurrentHashMap keyed by each sequence's id, wrapping each
 * one with its source and load time. A later put with the same id replaces the earlier entry, and
 * reads return the bare sequence or the wrapper.
 */
package in.ixvevan.labaide.effect.cache;

import in.ixvevan.labaide.effect.runtime.EffectSequence;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class EffectSequenceCache {

    private final Map<String, CachedEffectSequence> cache = new ConcurrentHashMap<>();

    public void put(EffectSequence sequence, String source) {
        // The id is read from the sequence, so a null sequence or a null id makes this call throw,
        // since ConcurrentHashMap rejects null keys.
        cache.put(sequence.id(), new CachedEffectSequence(sequence, source, Instant.now()));
    }

    public Optional<EffectSequence> get(String id) {
        return Optional.ofNullable(cache.get(id))
            .map(CachedEffectSequence::sequence);
    }

    public Optional<CachedEffectSequence> metadata(String id) {
        return Optional.ofNullable(cache.get(id));
    }

    public void invalidate(String id) {
        cache.remove(id);
    }

    public void clear() {
        cache.clear();
    }

    public Collection<EffectSequence> values() {
        // Returns a new list snapshot in no defined order, so later cache changes do not alter it.
        return cache.values().stream().map(CachedEffectSequence::sequence).collect(Collectors.toList());
    }
}
