/*
 * Validates definitions already held in memory, checking that each has an id, and returns them in
 * a new list in iteration order. The definitions themselves are not copied.
 */
package in.ixvevan.labaide.effect.parser;

import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class PojoEffectSequenceParser {

    public Collection<EffectSequenceDefinition> parse(Collection<EffectSequenceDefinition> definitions) throws EffectParseException {
        List<EffectSequenceDefinition> safeCopy = new ArrayList<>();
        for (EffectSequenceDefinition definition : definitions) {
            if (definition == null || definition.getId() == null) {
                throw new EffectParseException("Encountered definition without an id.");
            }
            safeCopy.add(definition);
        }
        return safeCopy;
    }

    public EffectSequenceDefinition single(EffectSequenceDefinition definition) throws EffectParseException {
        // requireNonNull throws NullPointerException before validation runs; a definition without
        // an id raises the parse exception instead.
        return parse(List.of(Objects.requireNonNull(definition))).iterator().next();
    }
}
