/*
 * Wraps a list of sequence definitions; the setter copies the given list and replaces null with an
 * empty one, so it never stores null.
 */
package in.ixvevan.labaide.effect.config;

import java.util.ArrayList;
import java.util.List;

public class EffectLibraryDefinition {
    private List<EffectSequenceDefinition> sequences = new ArrayList<>();

    public List<EffectSequenceDefinition> getSequences() {
        return sequences;
    }

    public void setSequences(List<EffectSequenceDefinition> sequences) {
        this.sequences = sequences == null ? new ArrayList<>() : new ArrayList<>(sequences);
    }
}
