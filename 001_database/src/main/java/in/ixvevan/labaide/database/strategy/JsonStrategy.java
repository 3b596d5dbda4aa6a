/*
 * Keeps all entities in a map in memory and mirrors them to one JSON file as an indented array,
 * rewriting the whole file after each write. Construction checks the configured path, creates
 * missing parent directories, and then either writes out the empty map or loads the existing file,
 * skipping records with a null ID. Each write takes the write lock, changes the map and then
 * saves. If the save fails, the map change is undone through saveOrRestore or the batch loop, so
 * memory keeps matching the file. Reads take the read lock and hand out copies, and transactions
 * are not supported.
 */
package in.ixvevan.labaide.database.strategy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.JsonQueryBuilder;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the PersistenceStrategy interface to store and retrieve entities
 * from a JSON file. It holds the entire dataset in memory for fast reads and
 * synchronizes it with the file on every write operation for durability.
 *
 * @param <E>  The type of the entity to be persisted.
 * @param <ID> The type of the entity's ID field.
 */
public class JsonStrategy<E, ID> implements PersistenceStrategy<E, ID> {

    private static final Logger log = LoggerFactory.getLogger(JsonStrategy.class);

    private final DatabaseConfig.JsonConfig config;
    private final Class<E> entityClass;
    private final Class<ID> idClass;
    private final Field idField;
    /**
     * One lock guards the map and the file together. It is reentrant, which lets the nested create
     * call in createOrUpdate and saveStoreToFile take the write lock again on the same thread.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Assigned in initialize rather than the constructor; inMemoryStore is also replaced when an
     * empty file is loaded.
     */
    private ObjectMapper objectMapper;
    private File jsonFile;
    private Map<ID, E> inMemoryStore;

    public JsonStrategy(DatabaseConfig config, Class<E> entityClass, Class<ID> idClass, Field idField) throws DatabaseException {
        this.config = config.getJsonConfig();
        this.entityClass = entityClass;
        this.idClass = idClass;
        this.idField = idField;
        initialize();
    }

    private void initialize() throws DatabaseException {
        // A null or blank path fails as CONFIGURATION_ERROR before any file is touched.
        if (config.getJsonFilePath() == null || config.getJsonFilePath().isBlank()) {
            throw new DatabaseException("jsonFilePath is required for JsonStrategy", DatabaseException.ErrorType.CONFIGURATION_ERROR);
        }
        try {
            // JavaTimeModule lets java.time fields be written and read, and INDENT_OUTPUT
            // pretty-prints the file.
            this.objectMapper = new ObjectMapper()
                    .registerModule(new JavaTimeModule())
                    .enable(SerializationFeature.INDENT_OUTPUT);
            this.jsonFile = new File(config.getJsonFilePath());
            this.inMemoryStore = new ConcurrentHashMap<>();

            File parentDir = jsonFile.getParentFile();
            // A failed mkdirs becomes an IOException, which the catch below wraps as
            // CONFIGURATION_ERROR.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Failed to create parent directory: " + parentDir.getAbsolutePath());
                }
            }

            // A missing file is written at once from the empty map, so the file exists from the
            // start and healthCheck can pass. An existing file is loaded instead.
            if (!jsonFile.exists()) {
                saveStoreToFile();
            } else {
                loadStoreFromFile();
            }
            log.debug("JSON Strategy initialized. Loaded {} records from {}.", inMemoryStore.size(), jsonFile.getAbsolutePath());
        } catch (IOException e) {
            throw new DatabaseException("Failed to initialize JSON strategy", DatabaseException.ErrorType.CONFIGURATION_ERROR, e);
        }
    }

    private void loadStoreFromFile() throws IOException {
        lock.writeLock().lock();
        try {
            // A zero-length file counts as empty storage, since Jackson cannot map an empty
            // document to a list.
            if (jsonFile.length() == 0) {
                this.inMemoryStore = new ConcurrentHashMap<>();
                return;
            }
            // Jackson's TypeFactory supplies the generic List<E> type.
            List<E> entityList = objectMapper.readValue(jsonFile,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, entityClass));

            // Cleared only after parsing succeeds, so a file that fails to parse leaves the map as
            // it was.
            inMemoryStore.clear();
            // A later record with the same ID overwrites an earlier one: with two records for ID
            // 7, the second is kept.
            for (E entity : entityList) {
                ID id = extractId(entity);
                if (id != null) {
                    inMemoryStore.put(id, entity);
                } else {
                    log.warn("Skipping entity during JSON load due to null ID: {}", entity);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void saveStoreToFile() throws IOException {
        lock.writeLock().lock();
        try {
            // The values are copied into a list, so the file holds a JSON array of entities, not
            // an object keyed by ID. The array follows the map's iteration order, not insertion
            // order.
            objectMapper.writeValue(jsonFile, new ArrayList<>(inMemoryStore.values()));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Saves the store to the file. If that fails, the entry for id goes back to what it was before
     * the write, previous or no entity, so memory keeps matching the file.
     */
    private void saveOrRestore(ID id, E previous) throws IOException {
        try {
            saveStoreToFile();
        } catch (IOException e) {
            // A non-null previous means an entry was replaced or removed, so it is put back; null
            // means the ID was newly added, so it is removed. An update of ID 3 whose save fails
            // restores the old ID 3 entity.
            if (previous != null) {
                inMemoryStore.put(id, previous);
            } else if (id != null) {
                inMemoryStore.remove(id);
            }
            // The original IOException is rethrown, and the calling method wraps it as
            // OPERATION_FAILED.
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private ID extractId(E entity) {
        try {
            return (ID) idField.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not access ID field: " + e.getMessage(), e);
        }
    }

    private void setId(E entity, ID id) {
        try {
            idField.set(entity, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not set ID field: " + e.getMessage(), e);
        }
    }

    @Override
    public void create(E entity) throws DatabaseException {
        // The lock spans the ID check, the insert and the save, so two concurrent creates with one
        // ID can't both succeed.
        lock.writeLock().lock();
        try {
            ID id = extractId(entity);
            if (id == null) {
                if (idClass.equals(UUID.class)) {
                    @SuppressWarnings("unchecked")
                    ID uuidId = (ID) UUID.randomUUID();
                    id = uuidId;
                    setId(entity, id);
                } else {
                    throw new DatabaseException("Entity must have a non-null ID", DatabaseException.ErrorType.VALIDATION_ERROR);
                }
            }

            if (inMemoryStore.containsKey(id)) {
                throw new DatabaseException("Entity with ID " + id + " already exists.", DatabaseException.ErrorType.DUPLICATE_KEY);
            }

            inMemoryStore.put(id, entity);
            // Passing null tells saveOrRestore to remove the new entry if the write fails.
            saveOrRestore(id, null);
        } catch (IOException e) {
            throw new DatabaseException("Failed to save entity to JSON file", DatabaseException.ErrorType.OPERATION_FAILED, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void createBatch(Collection<E> entities) throws DatabaseException {
        // The batch is collected first, so every entity is validated before anything enters the
        // map.
        Map<ID, E> batchMap = new HashMap<>();
        lock.writeLock().lock();
        try {
            for (E entity : entities) {
                ID id = extractId(entity);
                // Unlike create, no UUID is generated here; one null ID rejects the whole batch.
                if (id == null) {
                    throw new DatabaseException("All entities in a batch must have a non-null ID for JSON strategy.", DatabaseException.ErrorType.VALIDATION_ERROR);
                }
                // Checked against stored IDs and earlier entries of the batch, so a batch holding
                // two entities with ID 1 fails on the second with nothing stored.
                if (inMemoryStore.containsKey(id) || batchMap.containsKey(id)) {
                    throw new DatabaseException("Batch contains entity with duplicate ID " + id, DatabaseException.ErrorType.DUPLICATE_KEY);
                }
                batchMap.put(id, entity);
            }
            // One putAll and one file write cover the whole batch.
            inMemoryStore.putAll(batchMap);
            try {
                saveStoreToFile();
            } catch (IOException e) {
                // Removing just the batch IDs restores the map exactly, because the checks above
                // ensured none of them existed before.
                for (ID id : batchMap.keySet()) {
                    inMemoryStore.remove(id);
                }
                throw new DatabaseException("Failed to save batch to JSON file, operation rolled back.", DatabaseException.ErrorType.OPERATION_FAILED, e);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public Optional<E> read(ID id) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(inMemoryStore.get(id));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<E> readAll() {
        lock.readLock().lock();
        try {
            return new ArrayList<>(inMemoryStore.values());
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public Stream<E> streamAll() {
        // Streams a copy taken under the read lock, so it doesn't see later writes and holds no
        // lock while it is consumed.
        return readAll().stream();
    }

    @Override
    public void update(E entity) throws DatabaseException {
        lock.writeLock().lock();
        try {
            ID id = extractId(entity);
            if (id == null || !inMemoryStore.containsKey(id)) {
                throw new DatabaseException("Entity with ID " + id + " not found for update.", DatabaseException.ErrorType.ENTITY_NOT_FOUND);
            }
            // put returns the entity it replaced, which becomes the value restored if the save
            // fails.
            saveOrRestore(id, inMemoryStore.put(id, entity));
        } catch (IOException e) {
            throw new DatabaseException("Failed to update entity in JSON file", DatabaseException.ErrorType.OPERATION_FAILED, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void delete(E entity) throws DatabaseException {
        deleteById(extractId(entity));
    }

    @Override
    public void deleteById(ID id) throws DatabaseException {
        lock.writeLock().lock();
        try {
            // A missing or null ID is only logged, and the file is still rewritten.
            E removed = id == null ? null : inMemoryStore.remove(id);
            if (removed == null) {
                log.warn("Delete by ID for {} did not affect any records.", id);
            }
            // A removed entity is put back if the write fails; when nothing was removed, the
            // unchanged map is still written.
            saveOrRestore(id, removed);
        } catch (IOException e) {
            throw new DatabaseException("Failed to delete entity in JSON file", DatabaseException.ErrorType.OPERATION_FAILED, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void createOrUpdate(E entity) throws DatabaseException {
        lock.writeLock().lock();
        try {
            ID id = extractId(entity);
            if (id == null) {
                // create takes the write lock again on this thread, then generates a UUID or fails
                // for the null ID.
                create(entity);
            } else {
                // Inserts or overwrites with no duplicate check. put returns null for a new ID, so
                // a failed save removes the entry, or otherwise puts the replaced entity back.
                saveOrRestore(id, inMemoryStore.put(id, entity));
            }
        } catch (IOException e) {
            throw new DatabaseException("Failed to create or update entity in JSON file", DatabaseException.ErrorType.OPERATION_FAILED, e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public QueryBuilder<E> query() {
        // The builder gets a copy of the current values, so later writes don't affect it.
        return new JsonQueryBuilder<>(new ArrayList<>(inMemoryStore.values()));
    }

    @Override
    public Transaction beginTransaction() throws DatabaseException {
        throw new UnsupportedOperationException("Transactions are not supported for JSON handler.");
    }

    @Override
    public boolean healthCheck() {
        // Healthy only while the file exists and this process can both read and write it.
        return jsonFile != null && jsonFile.exists() && jsonFile.canRead() && jsonFile.canWrite();
    }

    @Override
    public void close() {
        // Only memory is cleared. The file keeps its last saved content and is not rewritten.
        if (inMemoryStore != null) {
            inMemoryStore.clear();
        }
    }
}
