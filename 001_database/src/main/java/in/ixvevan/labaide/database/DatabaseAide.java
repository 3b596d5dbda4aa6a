package in.ixvevan.labaide.database;

import com.j256.ormlite.field.DatabaseField;

import dev.morphia.annotations.Id;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.strategy.JsonStrategy;
import in.ixvevan.labaide.database.strategy.OdmStrategy;
import in.ixvevan.labaide.database.strategy.OrmStrategy;
import in.ixvevan.labaide.database.strategy.PersistenceStrategy;
import in.ixvevan.labaide.database.strategy.json.StreamingJsonStrategy;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class for database operations that can work with various
 * persistence strategies (ORM, ODM, JSON) through composition.
 *
 * <p>It delegates database operations to a {@link PersistenceStrategy} chosen
 * based on the {@link DatabaseConfig}, ensuring a consistent API while providing
 * flexibility under the hood.</p>
 *
 * @param <E> The entity type (e.g., a class annotated with {@code @Entity} or {@code @DatabaseField}).
 * @param <ID> The ID field type (e.g., {@code Long}, {@code String}, {@code ObjectId}).
 */
public class DatabaseAide<E, ID> implements AutoCloseable {
    /**
     * The ID field is resolved once per instance and reused for every extractId call, so entity
     * classes must not change shape at runtime.
     */
    private static final Logger log = LoggerFactory.getLogger(DatabaseAide.class);
    protected final Class<E> entityClass;
    protected final Class<ID> idClass;
    protected final DatabaseConfig config;
    private final Field idField;
    private final PersistenceStrategy<E, ID> strategy;
    private final ExecutorService executorService;

    /**
     * Constructor that initializes the persistence strategy and async execution environment.
     *
     * @param entityClass The class of the entity.
     * @param idClass The class of the ID field.
     * @param config      The database configuration.
     * @throws DatabaseException if initialization fails.
     */
    public DatabaseAide(Class<E> entityClass, Class<ID> idClass, DatabaseConfig config) throws DatabaseException {
        // This pool is created here but shut down by close(), so an aide built this way must be
        // closed or its idle threads linger until the pool times them out.
        this(entityClass, idClass, config, Executors.newCachedThreadPool());
    }

    /**
     * Constructor that allows a custom {@link ExecutorService} for async operations.
     *
     * @param entityClass     The class of the entity.
     * @param idClass         The class of the ID field.
     * @param config          The database configuration.
     * @param executorService The executor service for async operations.
     * @throws DatabaseException if initialization fails.
     */
    public DatabaseAide(Class<E> entityClass, Class<ID> idClass, DatabaseConfig config, ExecutorService executorService) throws DatabaseException {
        this.entityClass = entityClass;
        this.idClass = idClass;
        this.config = config;
        // Must run before the strategy is built because the JSON strategy is handed this field; a
        // class with no resolvable ID field fails here before any strategy is created.
        this.idField = findIdField(entityClass);
        // The strategy is chosen from config.getHandlerType() at construction and never changes
        // afterwards.
        this.strategy = StrategyFactory.create(config, entityClass, idClass, idField);
        this.executorService = executorService;
        log.debug("DatabaseAide initialization complete for entity {}.", entityClass.getSimpleName());
    }

    /**
     * Constructor that takes a pre-built strategy.
     *
     * @param entityClass     The entity class.
     * @param idClass         The ID class.
     * @param config          The database config.
     * @param strategy        The custom strategy.
     * @param executorService The executor service.
     * @throws DatabaseException if no ID field is found.
     */
    public DatabaseAide(Class<E> entityClass, Class<ID> idClass, DatabaseConfig config, PersistenceStrategy<E, ID> strategy, ExecutorService executorService) throws DatabaseException {
        this.entityClass = entityClass;
        this.idClass = idClass;
        this.config = config;
        // The ID field is still required even though the strategy is supplied, so an entity class
        // without one fails here regardless of the strategy.
        this.idField = findIdField(entityClass);
        // The strategy is taken as given; the stored config plays no part in choosing it.
        this.strategy = strategy;
        this.executorService = executorService;
    }

    /**
     * Finds the ID field in the given class.
     */
    private Field findIdField(Class<?> clazz) throws DatabaseException {
        // Only fields declared directly on this class are searched, not inherited ones. An
        // annotated field always wins over the name-based fallback below. If several fields
        // qualify, the first returned by getDeclaredFields is used.
        for (Field field : clazz.getDeclaredFields()) {
            // A field matches if it carries Morphia's @Id, or ORMLite's @DatabaseField with id or
            // generatedId set.
            if (field.isAnnotationPresent(Id.class)
                    || (field.isAnnotationPresent(DatabaseField.class) && (field.getAnnotation(DatabaseField.class).id() || field.getAnnotation(DatabaseField.class).generatedId()))) {
                // Made accessible so extractId can read private ID fields without a getter.
                field.setAccessible(true);
                return field;
            }
        }

        // Name-based fallback: "id" is tried before "_id", and neither needs an annotation.
        try {
            Field idByName = clazz.getDeclaredField("id");
            idByName.setAccessible(true);
            return idByName;
        } catch (NoSuchFieldException e) {
            try {
                Field _idByName = clazz.getDeclaredField("_id");
                _idByName.setAccessible(true);
                return _idByName;
            } catch (NoSuchFieldException e1) {
                throw new DatabaseException("No ID field found in class " + clazz.getName(), DatabaseException.ErrorType.CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Extracts the ID value from an entity instance.
     *
     * @param entity The entity instance.
     * @return The ID value.
     */
    @SuppressWarnings("unchecked")
    protected ID extractId(E entity) {
        // A null entity yields a null ID instead of an exception, so callers treat it like an
        // entity whose ID is unset.
        if (entity == null) return null;
        try {
            // The cast is unchecked, so a field whose type differs from ID is not caught here. It
            // surfaces only where the caller uses the value as ID.
            return (ID) idField.get(entity);
        } catch (IllegalAccessException e) {
            // Wrapped unchecked so callers need not declare IllegalAccessException.
            throw new RuntimeException("Could not access ID field: " + e.getMessage(), e);
        }
    }

    // =========================================================================
    // CRUD OPERATIONS
    // =========================================================================

    /**
     * Creates a new entity in the database. The ID of the entity will be set if it is auto-generated.
     *
     * @param entity The entity to create.
     * @throws DatabaseException    If a database error occurs.
     * @throws IllegalArgumentException If the entity is null.
     */
    public void create(E entity) throws DatabaseException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot create null entity.");
        }
        log.debug("Attempting to create entity: {}", entity);
        withRetry(() -> {
            strategy.create(entity);
            return null;
        });
        // The ID is read after the strategy call so a generated ID appears in the log.
        log.debug("Successfully created entity with ID: {}", extractId(entity));
    }

    /**
     * Performs a batch creation of multiple entities. Does nothing if the collection is null or empty.
     *
     * @param entities The collection of entities to create.
     * @throws DatabaseException    If a database error occurs.
     */
    public void createBatch(Collection<E> entities) throws DatabaseException {
        // A null or empty collection returns before the strategy is touched, so no database call
        // is made.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        log.debug("Attempting to create a batch of {} entities.", entities.size());
        withRetry(() -> {
            strategy.createBatch(entities);
            return null;
        });
        log.debug("Successfully created batch of entities.");
    }

    /**
     * Reads an entity by its ID.
     *
     * @param id The ID of the entity to read.
     * @return An {@link Optional} containing the entity if found, otherwise an empty Optional.
     * @throws DatabaseException    If a database error occurs during the operation.
     * @throws IllegalArgumentException If the ID is null.
     */
    public Optional<E> read(ID id) throws DatabaseException {
        if (id == null) {
            throw new IllegalArgumentException("Cannot read entity with null ID.");
        }
        log.debug("Attempting to read entity with ID: {}", id);
        return withRetry(() -> strategy.read(id));
    }

    /**
     * Reads all entities of this class from the database.
     *
     * @return A {@link List} containing all entities.
     * @throws DatabaseException If a database error occurs.
     */
    public List<E> readAll() throws DatabaseException {
        log.debug("Attempting to read all entities.");
        return withRetry(strategy::readAll);
    }

    /**
     * Streams all entities of this class; the only read of the streaming JSON handler. Close the
     * stream when done, as it may hold a file or cursor open.
     *
     * @return A {@link Stream} of all entities.
     * @throws DatabaseException If a database error occurs.
     */
    public Stream<E> streamAll() throws DatabaseException {
        log.debug("Attempting to stream all entities.");
        return withRetry(strategy::streamAll);
    }

    /**
     * Updates an existing entity in the database. The entity must have a valid ID.
     *
     * @param entity The entity to update.
     * @throws DatabaseException    If a database error occurs.
     * @throws IllegalArgumentException If the entity or its ID is null.
     */
    public void update(E entity) throws DatabaseException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot update null entity.");
        }
        // update and delete reject an entity whose ID is unset. createOrUpdate does not, leaving
        // the insert-or-update choice to the strategy.
        ID id = extractId(entity);
        if (id == null) {
            throw new IllegalArgumentException("Entity must have a non-null ID to be updated.");
        }
        log.debug("Attempting to update entity with ID: {}", id);
        withRetry(() -> {
            strategy.update(entity);
            return null;
        });
        log.debug("Successfully updated entity with ID: {}", id);
    }

    /**
     * Creates a new entity or updates an existing one based on its ID.
     *
     * @param entity The entity to create or update.
     * @throws DatabaseException    If a database error occurs.
     * @throws IllegalArgumentException If the entity is null.
     */
    public void createOrUpdate(E entity) throws DatabaseException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot create/update null entity.");
        }
        log.debug("Attempting to create or update entity: {}", entity);
        withRetry(() -> {
            strategy.createOrUpdate(entity);
            return null;
        });
    }

    /**
     * Deletes an entity from the database.
     *
     * @param entity The entity to delete.
     * @throws DatabaseException    If a database error occurs.
     * @throws IllegalArgumentException If the entity or its ID is null.
     */
    public void delete(E entity) throws DatabaseException {
        if (entity == null) {
            throw new IllegalArgumentException("Cannot delete null entity.");
        }
        ID id = extractId(entity);
        if (id == null) {
            throw new IllegalArgumentException("Cannot delete entity with null ID.");
        }
        log.debug("Attempting to delete entity with ID: {}", id);
        withRetry(() -> {
            strategy.delete(entity);
            return null;
        });
        log.debug("Successfully deleted entity with ID: {}", id);
    }

    /**
     * Deletes an entity from the database by its ID.
     *
     * @param id The ID of the entity to delete.
     * @throws DatabaseException    If a database error occurs.
     * @throws IllegalArgumentException If the ID is null.
     */
    public void deleteById(ID id) throws DatabaseException {
        if (id == null) {
            throw new IllegalArgumentException("Cannot delete entity with null ID.");
        }
        log.debug("Attempting to delete entity by ID: {}", id);
        withRetry(() -> {
            strategy.deleteById(id);
            return null;
        });
        log.debug("Successfully deleted entity with ID: {}", id);
    }

    /**
     * Runs a strategy call under the configured retry policy. A DatabaseException of type
     * CONNECTION_FAILED or OPERATION_FAILED is tried again, at most maxRetries more times, waiting
     * retryDelay between tries for FIXED, retryDelay doubled after each try for EXPONENTIAL, and not
     * at all for NONE. Other types, and the last failure, are thrown as they are.
     */
    private <T> T withRetry(StrategyCall<T> call) throws DatabaseException {
        DatabaseConfig.RetryConfig retry = config.getRetryConfig();
        Duration delay = retry.getRetryDelay();
        for (int attempt = 0; ; attempt++) {
            try {
                return call.run();
            } catch (DatabaseException e) {
                boolean retryable = e.getType() == DatabaseException.ErrorType.CONNECTION_FAILED
                        || e.getType() == DatabaseException.ErrorType.OPERATION_FAILED;
                if (!retryable || attempt >= retry.getMaxRetries()) {
                    throw e;
                }
                log.warn("Database operation failed ({}), retry {} of {}.", e.getMessage(), attempt + 1, retry.getMaxRetries());
                if (retry.getBackoffStrategy() != DatabaseConfig.BackoffStrategy.NONE) {
                    try {
                        Thread.sleep(delay.toMillis());
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
                if (retry.getBackoffStrategy() == DatabaseConfig.BackoffStrategy.EXPONENTIAL) {
                    delay = delay.multipliedBy(2);
                }
            }
        }
    }

    /** A strategy call that {@link #withRetry} may repeat. */
    private interface StrategyCall<T> {
        T run() throws DatabaseException;
    }

    // =========================================================================
    // ADVANCED FEATURES
    // =========================================================================

    /**
     * Returns a {@link QueryBuilder} for building complex queries.
     *
     * @return A QueryBuilder instance.
     */
    public QueryBuilder<E> query() {
        return strategy.query();
    }

    /**
     * Begins a new database transaction.
     *
     * @return A {@link Transaction} object.
     * @throws DatabaseException If the transaction cannot begin.
     */
    public Transaction beginTransaction() throws DatabaseException {
        return strategy.beginTransaction();
    }

    /**
     * Performs a health check through the underlying strategy.
     *
     * @return {@code true} if the database is healthy, {@code false} otherwise.
     */
    public boolean isHealthy() {
        log.debug("Performing health check...");
        return strategy.healthCheck();
    }

    // =========================================================================
    // ASYNCHRONOUS OPERATIONS
    // =========================================================================

    /**
     * Reads an entity by its ID asynchronously.
     *
     * @param id The ID of the entity to read.
     * @return A {@link CompletableFuture} that will contain an {@link Optional} with the entity.
     */
    public CompletableFuture<Optional<E>> readAsync(ID id) {
        // The null-ID check runs on the executor thread, so an IllegalArgumentException completes
        // the future exceptionally instead of being thrown here. A DatabaseException reaches
        // callers wrapped twice: CompletionException, then RuntimeException, then the
        // DatabaseException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.read(id);
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    /**
     * Reads all entities of this class asynchronously.
     *
     * @return A {@link CompletableFuture} that will contain the {@link List} of all entities.
     */
    public CompletableFuture<List<E>> readAllAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return this.readAll();
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    /**
     * Creates an entity asynchronously.
     *
     * @param entity The entity to create.
     * @return A {@link CompletableFuture} that completes when the operation is done.
     */
    public CompletableFuture<Void> createAsync(E entity) {
        return CompletableFuture.runAsync(() -> {
            try {
                this.create(entity);
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    /**
     * Updates an entity asynchronously.
     *
     * @param entity The entity to update.
     * @return A {@link CompletableFuture} that completes when the update is done.
     */
    public CompletableFuture<Void> updateAsync(E entity) {
        return CompletableFuture.runAsync(() -> {
            try {
                this.update(entity);
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    /**
     * Deletes an entity asynchronously.
     *
     * @param entity The entity to delete.
     * @return A {@link CompletableFuture} that completes when the deletion is done.
     */
    public CompletableFuture<Void> deleteAsync(E entity) {
        return CompletableFuture.runAsync(() -> {
            try {
                this.delete(entity);
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            }
        }, executorService);
    }

    // =========================================================================
    // LIFECYCLE MANAGEMENT
    // =========================================================================

    /**
     * Closes any underlying resources and shuts down the executor service gracefully.
     */
    @Override
    public void close() {
        log.debug("Closing DatabaseAide resources...");
        // The executor is shut down first so queued async operations can finish against an open
        // strategy. This happens even when the executor was supplied by the caller.
        try {
            executorService.shutdown();
            // Work still running after 5 seconds is interrupted. The strategy is then closed
            // anyway.
            if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
        // Runs on every path above, including timeout and interruption.
        strategy.close();
        log.debug("DatabaseAide resources closed.");
    }

    /**
     * Factory class to create the appropriate {@link PersistenceStrategy} based on configuration.
     */
    private static class StrategyFactory {
        public static <E, ID> PersistenceStrategy<E, ID> create(
                DatabaseConfig config, Class<E> entityClass, Class<ID> idClass, Field idField) throws DatabaseException {

            switch (config.getHandlerType()) {
                case ORM:
                    // Only the JSON strategy receives idClass and the resolved ID field. The
                    // others get just the config and entity class.
                    return new OrmStrategy<>(config, entityClass);
                case ODM:
                    return new OdmStrategy<>(config, entityClass);
                case JSON:
                    return new JsonStrategy<>(config, entityClass, idClass, idField);
                case JSON_STREAM:
                    return new StreamingJsonStrategy<>(config, entityClass);
                default:
                    throw new DatabaseException(
                            "Unsupported handler type: " + config.getHandlerType(),
                            DatabaseException.ErrorType.CONFIGURATION_ERROR
                    );
            }
        }
    }
}
