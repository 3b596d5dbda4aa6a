/*
 * Gives read-only access to a file holding a JSON array of entities by streaming it one element at
 * a time through JsonIterator. Each streamAll call opens its own parser on the file and ties
 * closing it to the returned stream; calls share only the mapper and the factory. Every write,
 * lookup, query and transaction method throws UnsupportedOperationException. The health check only
 * tests that the file is present and readable.
 */
package in.ixvevan.labaide.database.strategy.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.strategy.PersistenceStrategy;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A memory-efficient, read-only persistence strategy for handling very large JSON database files.
 * It streams the JSON content instead of loading it entirely into memory.
 *
 * @param <E>  The entity type
 * @param <ID> The ID type
 */
public class StreamingJsonStrategy<E, ID> implements PersistenceStrategy<E, ID> {

    private final ObjectMapper objectMapper;
    private final JsonFactory jsonFactory;
    private final File jsonFile;
    private final Class<E> entityClass;

    /**
     * Only resolves the file path; nothing is opened until streamAll. JavaTimeModule lets entities
     * hold java.time fields.
     */
    public StreamingJsonStrategy(DatabaseConfig config, Class<E> entityClass) {
        this.entityClass = entityClass;
        this.jsonFile = new File(config.getJsonConfig().getJsonFilePath());
        this.objectMapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .enable(SerializationFeature.INDENT_OUTPUT);
        this.jsonFactory = new JsonFactory();
    }

    /**
     * A missing or unreadable file, or content that does not start with an array, becomes a
     * DatabaseException here. A malformed later element surfaces as a RuntimeException while the
     * stream is being consumed.
     */
    @Override
    public Stream<E> streamAll() throws DatabaseException {
        try {
            JsonParser parser = jsonFactory.createParser(jsonFile);
            JsonIterator<E> iterator = new JsonIterator<>(parser, objectMapper, entityClass);

            // The stream must be closed to close the underlying file stream.
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false)
                    .onClose(() -> {
                        // Covers early stops such as findFirst, because the iterator closes the
                        // parser only at the end of the array, so callers should use
                        // try-with-resources.
                        try {
                            parser.close();
                        } catch (IOException e) {
                            // Ignored; don't throw from onClose
                        }
                    });
        } catch (IOException e) {
            throw new DatabaseException("Failed to stream from JSON file", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    // --- Unsupported Operations ---

    @Override
    public List<E> readAll() throws DatabaseException {
        // This and every method below throw unchecked exceptions, not the declared
        // DatabaseException.
        throw new UnsupportedOperationException("readAll is not supported in streaming mode. Use streamAll instead.");
    }

    @Override
    public void create(E entity) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public void createBatch(Collection<E> entities) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public Optional<E> read(ID id) throws DatabaseException {
        throw new UnsupportedOperationException("Read by ID is not efficient in streaming mode. Use streamAll and filter.");
    }

    @Override
    public void update(E entity) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public void delete(E entity) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public void deleteById(ID id) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public void createOrUpdate(E entity) throws DatabaseException {
        throw new UnsupportedOperationException("Write operations are not supported in streaming mode.");
    }

    @Override
    public QueryBuilder<E> query() {
        throw new UnsupportedOperationException("Query builder is not supported in streaming mode.");
    }

    @Override
    public Transaction beginTransaction() throws DatabaseException {
        throw new UnsupportedOperationException("Transactions are not supported in streaming mode.");
    }

    @Override
    public boolean healthCheck() {
        // Never parses the file, so a readable file with invalid JSON still passes.
        return jsonFile != null && jsonFile.exists() && jsonFile.canRead();
    }

    /**
     * Each parser belongs to its stream, so the instance holds nothing to release.
     */
    @Override
    public void close() {
        // No persistent resources to close here, as streams handle their own closing.
    }
}
