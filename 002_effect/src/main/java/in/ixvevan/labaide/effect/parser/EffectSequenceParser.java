/*
 * Defines one abstract entry point that turns a character stream into sequence definitions. The
 * default overloads adapt byte streams and strings onto it.
 */
package in.ixvevan.labaide.effect.parser;

import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

public interface EffectSequenceParser {

    Collection<EffectSequenceDefinition> parseCollection(Reader reader, String sourceName) throws EffectParseException;

    default Collection<EffectSequenceDefinition> parseCollection(InputStream inputStream, String sourceName) throws EffectParseException {
        // Decodes bytes as UTF-8. Try-with-resources closes the reader and with it the caller's
        // stream, and an IOException from closing becomes a parse exception naming the source.
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            return parseCollection(reader, sourceName);
        } catch (IOException io) {
            throw new EffectParseException("Failed to read payload for " + sourceName, io);
        }
    }

    default Collection<EffectSequenceDefinition> parseCollection(String raw, String sourceName) throws EffectParseException {
        // A StringReader holds no system resource, so it is not closed here.
        return parseCollection(new StringReader(raw), sourceName);
    }
}
