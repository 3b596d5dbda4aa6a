/*
 * Maps entities to MongoDB documents through a Morphia Datastore, built either from a URI and
 * database name in the config or taken as given. Every data call goes through store(), which uses
 * the calling thread's session while its transaction is active and the plain datastore otherwise.
 * beginTransaction must therefore be called on the thread that does the work it should cover. The
 * data methods catch any exception and rethrow it as a DatabaseException of type OPERATION_FAILED.
 * close shuts the client only when this class created it.
 */
package in.ixvevan.labaide.database.strategy;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import dev.morphia.Datastore;
import dev.morphia.Morphia;
import dev.morphia.query.MorphiaCursor;
import dev.morphia.query.filters.Filters;
import dev.morphia.transactions.MorphiaSession;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.OdmQueryBuilder;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.transaction.OdmTransaction;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the PersistenceStrategy interface for the ODM (Object-Document Mapping) engine.
 * This handler delegates operations to a Morphia Datastore for interacting with MongoDB.
 *
 * @param <E> The type of the entity.
 * @param <ID> The type of the entity's ID field.
 */
public class OdmStrategy<E, ID> implements PersistenceStrategy<E, ID> {

    private static final Logger log = LoggerFactory.getLogger(OdmStrategy.class);
    private final DatabaseConfig.OdmConfig config;
    private final Class<E> entityClass;
    /**
     * Stays null when a Datastore is passed in, so close leaves that client open.
     */
    private MongoClient mongoClient;
    private Datastore datastore;
    /** The session of the transaction that each thread began last. */
    private final ThreadLocal<MorphiaSession> session = new ThreadLocal<>();

    public OdmStrategy(DatabaseConfig config, Class<E> entityClass) throws DatabaseException {
        this.config = config.getOdmConfig();
        this.entityClass = entityClass;
        initialize();
    }

    /**
     * Takes a ready Datastore: config stays null and initialize is not run, so no client is
     * created here.
     */
    public OdmStrategy(Datastore datastore, Class<E> entityClass) {
        this.config = null;
        this.entityClass = entityClass;
        this.datastore = datastore;
        this.mongoClient = null;
    }

    private void initialize() throws DatabaseException {
        try {
            // Any failure, including a malformed URI, is caught below.
            ConnectionString connectionString = new ConnectionString(config.getMongoUri());
            this.mongoClient = MongoClients.create(connectionString);
            this.datastore = Morphia.createDatastore(mongoClient, config.getDbName());
            log.debug("ODM Strategy initialized for database '{}'.", config.getDbName());
        } catch (Exception e) {
            // Closes the client if it was already created, as when Morphia.createDatastore throws
            // after MongoClients.create succeeded.
            close(); // Clean up resources on failure
            throw new DatabaseException("Failed to initialize ODM strategy", DatabaseException.ErrorType.CONFIGURATION_ERROR, e);
        }
    }

    @Override
    public void create(E entity) throws DatabaseException {
        try {
            // create, update and createOrUpdate all make this same save call, so they behave alike
            // here.
            store().save(entity);
        } catch (Exception e) {
            throw new DatabaseException("Failed to create entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void createBatch(Collection<E> entities) throws DatabaseException {
        try {
            // Entities are saved one by one. On a failure the earlier saves stay, unless they ran
            // inside this thread's active transaction.
            for (E entity : entities) {
                store().save(entity);
            }
        } catch (Exception e) {
            throw new DatabaseException("Failed to create batch of entities", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public Optional<E> read(ID id) throws DatabaseException {
        try {
            // Matches the _id field that Morphia stores the entity ID under. first() returns null
            // when nothing matches, giving an empty Optional.
            return Optional.ofNullable(store().find(entityClass).filter(Filters.eq("_id", id)).first());
        } catch (Exception e) {
            throw new DatabaseException("Failed to read entity with id: " + id, DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public List<E> readAll() throws DatabaseException {
        try {
            // Loads every document into one list; streamAll avoids holding them all at once.
            return store().find(entityClass).stream().toList();
        } catch (Exception e) {
            throw new DatabaseException("Failed to read all entities", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public Stream<E> streamAll() throws DatabaseException {
        try {
            // The cursor holds server resources until the stream is closed. onClose closes it, so
            // callers need to close the stream, for example with try-with-resources.
            MorphiaCursor<E> cursor = store().find(entityClass).iterator();
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(cursor, Spliterator.ORDERED), false)
                    .onClose(cursor::close);
        } catch (Exception e) {
            throw new DatabaseException("Failed to stream all entities", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void update(E entity) throws DatabaseException {
        try {
            store().save(entity);
        } catch (Exception e) {
            throw new DatabaseException("Failed to update entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void delete(E entity) throws DatabaseException {
        try {
            store().delete(entity);
        } catch (Exception e) {
            throw new DatabaseException("Failed to delete entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void deleteById(ID id) throws DatabaseException {
        try {
            // Reads first so the found entity can be passed to delete, and a missing ID does
            // nothing. A DatabaseException from read is caught and rewrapped with the delete
            // message.
            read(id).ifPresent(store()::delete);
        } catch (Exception e) {
            throw new DatabaseException("Failed to delete entity with id: " + id, DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void createOrUpdate(E entity) throws DatabaseException {
        try {
            store().save(entity);
        } catch (Exception e) {
            throw new DatabaseException("Failed to create or update entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public QueryBuilder<E> query() {
        // The builder is bound to whatever store() returns now: this thread's session if its
        // transaction is active, else the datastore.
        return new OdmQueryBuilder<>(store(), entityClass);
    }

    @Override
    public Transaction beginTransaction() throws DatabaseException {
        // Each transaction gets its own client session. The calls this thread makes while it is
        // active run on it.
        MorphiaSession started = datastore.startSession();
        session.set(started);
        return new OdmTransaction(started);
    }

    /** The session of this thread's active transaction, else the datastore. */
    private Datastore store() {
        MorphiaSession current = session.get();
        // A session whose transaction has ended fails hasActiveTransaction, so later calls run on
        // the datastore rather than on the finished session.
        return current != null && current.hasActiveTransaction() ? current : datastore;
    }

    @Override
    public boolean healthCheck() {
        try {
            // A ping to the datastore's own database. Any exception is logged and reported as unhealthy
            // rather than thrown.
            datastore.getDatabase().runCommand(new Document("ping", 1));
            return true;
        } catch (Exception e) {
            log.error("Health check failed for ODM strategy", e);
            return false;
        }
    }

    @Override
    public void close() {
        // Errors while closing are logged as warnings and not thrown.
        if (mongoClient != null) {
            try {
                mongoClient.close();
                log.debug("MongoDB Client closed.");
            } catch (Exception e) {
                log.warn("Error closing MongoDB client: {}", e.getMessage());
            }
        }
    }
}
