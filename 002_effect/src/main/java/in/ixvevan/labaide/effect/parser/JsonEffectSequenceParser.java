/*
 * Reads JSON with Gson and accepts three payload shapes: a top-level array of sequence objects, an
 * object with a sequences array, or a single sequence object. Each entry is bound to a sequence
 * definition and rejected if it has no id. Any unchecked decoding error is wrapped in a checked
 * parse exception that names the source.
 */
package in.ixvevan.labaide.effect.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class JsonEffectSequenceParser implements EffectSequenceParser {

    private final Gson gson;

    public JsonEffectSequenceParser() {
        this.gson = new GsonBuilder().create();
    }

    @Override
    public Collection<EffectSequenceDefinition> parseCollection(Reader reader, String sourceName) throws EffectParseException {
        List<EffectSequenceDefinition> sequences = new ArrayList<>();
        try {
            JsonElement element = JsonParser.parseReader(reader);
            // Example: [{"id":"a"},{"id":"b"}] yields two definitions, {"sequences":[{"id":"a"}]}
            // yields one, and {"id":"a"} yields one.
            if (element.isJsonArray()) {
                for (JsonElement entry : element.getAsJsonArray()) {
                    sequences.add(deserialize(entry, sourceName));
                }
            } else if (element.isJsonObject() && element.getAsJsonObject().has("sequences")) {
                for (JsonElement entry : element.getAsJsonObject().getAsJsonArray("sequences")) {
                    sequences.add(deserialize(entry, sourceName));
                }
            } else if (element.isJsonObject()) {
                sequences.add(deserialize(element, sourceName));
            } else {
                throw new EffectParseException("Unsupported JSON payload in " + sourceName);
            }
        } catch (RuntimeException ex) {
            throw new EffectParseException("Unable to decode JSON payload in " + sourceName, ex);
        }
        // An empty array or an empty sequences list returns an empty collection without error,
        // unlike the YAML parser.
        return sequences;
    }

    private EffectSequenceDefinition deserialize(JsonElement element, String sourceName) throws EffectParseException {
        try {
            EffectSequenceDefinition definition = gson.fromJson(element, EffectSequenceDefinition.class);
            // Gson returns null for a JSON null entry, so a null entry and a missing id raise the
            // same error.
            if (definition == null || definition.getId() == null) {
                throw new EffectParseException("Sequence definition lacks an id in " + sourceName);
            }
            return definition;
        } catch (RuntimeException ex) {
            throw new EffectParseException("Unable to decode JSON payload in " + sourceName, ex);
        }
    }
}
