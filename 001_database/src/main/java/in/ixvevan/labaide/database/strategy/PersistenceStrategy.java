package in.ixvevan.labaide.database.strategy;

import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Interface defining the core data persistence operations.
 * A plain Java interface to support multiple strategies (e.g., ORM vs. Streaming JSON).
 *
 * @param <E>  The entity type managed by this strategy.
 * @param <ID> The type of the entity's ID.
 */
public interface PersistenceStrategy<E, ID> extends AutoCloseable {

    // --- Core CRUD Operations ---

    void create(E entity) throws DatabaseException;
    /**
     * Any operation may throw UnsupportedOperationException instead; the streaming JSON strategy
     * does so for all but streamAll, healthCheck and close.
     */
    void createBatch(Collection<E> entities) throws DatabaseException;
    Optional<E> read(ID id) throws DatabaseException;
    List<E> readAll() throws DatabaseException;

    /**
     * Reads all entities and returns them as a Stream.
     * For streaming JSON implementations, this is the primary read method.
     *
     * @return A stream of entities.
     * @throws DatabaseException if an error occurs.
     */
    Stream<E> streamAll() throws DatabaseException;

    void update(E entity) throws DatabaseException;
    void delete(E entity) throws DatabaseException;
    void deleteById(ID id) throws DatabaseException;

    void createOrUpdate(E entity) throws DatabaseException;

    // --- Advanced Operations ---

    QueryBuilder<E> query();
    Transaction beginTransaction() throws DatabaseException;

    // --- Lifecycle Management ---

    boolean healthCheck();
    /**
     * Redeclared without a throws clause so try-with-resources callers need not handle Exception.
     */
    @Override
    void close();
}
