/*
 * Reads one or more YAML documents from a stream with SnakeYAML, rejecting duplicate keys, and
 * turns each document into sequence definitions. A document that is a map with an iterable
 * sequences value contributes each of its entries; any other non-null document is bound as one
 * definition. Each raw value is bound by round-tripping it through Gson as JSON, and the whole
 * stream must yield at least one definition.
 */
package in.ixvevan.labaide.effect.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

public final class YamlEffectSequenceParser implements EffectSequenceParser {

    private final Yaml yaml;
    private final Gson gson;

    public YamlEffectSequenceParser() {
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        this.yaml = new Yaml(options);
        this.gson = new GsonBuilder().create();
    }

    @Override
    public Collection<EffectSequenceDefinition> parseCollection(Reader reader, String sourceName) throws EffectParseException {
        List<EffectSequenceDefinition> sequences = new ArrayList<>();
        try {
            // SnakeYAML reports syntax errors and duplicate keys with runtime exceptions while the
            // documents are read; they are wrapped below, as the JSON parser does.
            for (Object document : yaml.loadAll(reader)) {
                // Empty documents, such as one between two --- separators, load as null and are
                // skipped.
                if (document == null) {
                    continue;
                }
                // If sequences holds a value that is not iterable, this branch falls through and
                // the whole document is bound as a single definition.
                if (document instanceof Map<?, ?> map && map.containsKey("sequences")) {
                    Object nested = map.get("sequences");
                    if (nested instanceof Iterable<?> iterable) {
                        for (Object entry : iterable) {
                            sequences.add(coerce(entry, sourceName));
                        }
                        continue;
                    }
                }
                sequences.add(coerce(document, sourceName));
            }
        } catch (RuntimeException ex) {
            throw new EffectParseException("Unable to read YAML payload in " + sourceName, ex);
        }
        // Empty input, or input made only of empty documents, fails here; the JSON parser returns
        // an empty collection instead.
        if (sequences.isEmpty()) {
            throw new EffectParseException("No sequences discovered in " + sourceName);
        }
        return sequences;
    }

    private EffectSequenceDefinition coerce(Object raw, String sourceName) throws EffectParseException {
        try {
            // Serialising the loaded maps and lists to JSON and reading them back applies the same
            // Gson binding to YAML as to JSON.
            EffectSequenceDefinition definition = gson.fromJson(gson.toJson(raw), EffectSequenceDefinition.class);
            if (definition == null || definition.getId() == null) {
                throw new EffectParseException("Sequence definition lacks an id in " + sourceName);
            }
            return definition;
        } catch (RuntimeException ex) {
            throw new EffectParseException("Unable to parse sequence payload for " + sourceName, ex);
        }
    }
}
