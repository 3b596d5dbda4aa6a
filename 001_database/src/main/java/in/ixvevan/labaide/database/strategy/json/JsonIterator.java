/*
 * Turns a JSON array of objects into entities lazily, keeping one parsed element ahead so that
 * hasNext is just a null check. The constructor requires an opening array token and reads the
 * first element. prepareNext then parses each later object and closes the parser at the first
 * token that is not an object.
 */
package in.ixvevan.labaide.database.strategy.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that streams elements from a JSON array using a JsonParser.
 *
 * @param <E> The entity type.
 */
public class JsonIterator<E> implements Iterator<E> {
    private final JsonParser parser;
    private final ObjectMapper mapper;
    private final Class<E> entityClass;
    private E nextEntity = null;

    public JsonIterator(JsonParser parser, ObjectMapper mapper, Class<E> entityClass) throws IOException {
        this.parser = parser;
        this.mapper = mapper;
        this.entityClass = entityClass;

        // Advance to the start of the array
        try {
            // Any failure here, including a non-array start, closes the parser before rethrowing.
            if (parser.nextToken() != JsonToken.START_ARRAY) {
                parser.close();
                throw new IOException("Expected content to be an array");
            }
            prepareNext(); // Pre-fetch the first element
        } catch (IOException e) {
            try {
                parser.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    @Override
    public boolean hasNext() {
        return nextEntity != null;
    }

    @Override
    public E next() {
        if (nextEntity == null) {
            throw new NoSuchElementException();
        }
        E currentEntity = nextEntity;
        // If parsing the following element fails, the entity already held is not returned. The
        // IOException is rethrown unchecked because Iterator.next cannot declare it.
        try {
            prepareNext();
        } catch (IOException e) {
            throw new RuntimeException("Failed to parse next JSON object", e);
        }
        return currentEntity;
    }

    private void prepareNext() throws IOException {
        // Any non-object token ends iteration, so [{"a":1}, 5, {"a":2}] yields one entity and
        // stops at 5.
        if (parser.nextToken() == JsonToken.START_OBJECT) {
            nextEntity = mapper.readValue(parser, entityClass);
        } else {
            // End of the array or invalid format
            nextEntity = null;
            parser.close();
        }
    }
}
