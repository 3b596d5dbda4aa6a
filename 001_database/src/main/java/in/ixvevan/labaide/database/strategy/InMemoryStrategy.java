/*
 * Keeps entities in a concurrent map keyed by the value read from the ID field by reflection, with
 * no file or database behind it. create fills a null UUID ID with a random one and then inserts
 * only if the key is absent. update replaces only an existing key, and createOrUpdate inserts or
 * overwrites. readAll and query work on a copy of the current values, while streamAll streams the
 * live map view. Data lasts only as long as this instance, and close empties it.
 */
package in.ixvevan.labaide.database.strategy;

import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.JsonQueryBuilder;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Implements the PersistenceStrategy interface using a thread-safe
 * in-memory ConcurrentHashMap.
 *
 * @param <E> The type of the entity.
 * @param <ID> The type of the entity's ID.
 */
public class InMemoryStrategy<E, ID> implements PersistenceStrategy<E, ID> {

    /**
     * A ConcurrentHashMap rejects null keys, which is why create, update and deleteById test the
     * ID for null before using it as a key.
     */
    private final Map<ID, E> store = new ConcurrentHashMap<>();
    private final Field idField;
    private final Class<ID> idClass;

    public InMemoryStrategy(Field idField, Class<ID> idClass) {
        this.idField = idField;
        this.idClass = idClass;
        // Lets extractId and setId reach a private ID field; without it, get and set would throw
        // IllegalAccessException.
        this.idField.setAccessible(true);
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
        ID id = extractId(entity);
        if (id == null) {
            // A null ID is filled in only for UUID-typed IDs. An entity with a null Long id fails
            // with VALIDATION_ERROR and nothing is stored.
            if (idClass.equals(UUID.class)) {
                @SuppressWarnings("unchecked")
                ID uuidId = (ID) UUID.randomUUID();
                id = uuidId;
                // Written back into the entity, so the caller sees the generated key and later
                // extractId calls return the same one.
                setId(entity, id);
            } else {
                throw new DatabaseException("Entity must have a non-null ID", DatabaseException.ErrorType.VALIDATION_ERROR);
            }
        }
        // An existing ID is rejected, never overwritten. Use createOrUpdate to replace an entity.
        // The check and the insert are one atomic step, so of two concurrent creates one fails.
        if (store.putIfAbsent(id, entity) != null) {
            throw new DatabaseException("Entity with ID " + id + " already exists.", DatabaseException.ErrorType.DUPLICATE_KEY);
        }
    }

    @Override
    public void createBatch(Collection<E> entities) throws DatabaseException {
        // Each entity goes through create in turn with no rollback. If the third of five has a
        // duplicate ID, the first two stay stored and the last two are never tried.
        for (E entity : entities) {
            create(entity);
        }
    }

    @Override
    public Optional<E> read(ID id) {
        return Optional.ofNullable(store.get(id));
    }

    @Override
    public List<E> readAll() {
        return new ArrayList<>(store.values());
    }

    @Override
    public Stream<E> streamAll() throws DatabaseException {
        // Streams the live values view, so entries added or removed while the stream is consumed
        // may or may not appear; readAll copies instead.
        return store.values().stream();
    }

    @Override
    public void update(E entity) throws DatabaseException {
        ID id = extractId(entity);
        // Only an existing key is replaced, and a null ID is reported as not found rather than
        // passed to the map.
        if (id == null || !store.containsKey(id)) {
            throw new DatabaseException("Entity with ID " + id + " not found for update.", DatabaseException.ErrorType.ENTITY_NOT_FOUND);
        }
        store.put(id, entity);
    }

    @Override
    public void delete(E entity) throws DatabaseException {
        deleteById(extractId(entity));
    }

    @Override
    public void deleteById(ID id) {
        // Removing an ID that is not present, or a null ID, does nothing.
        if (id != null) {
            store.remove(id);
        }
    }

    @Override
    public void createOrUpdate(E entity) throws DatabaseException {
        ID id = extractId(entity);
        // A null ID goes through create for UUID generation or the VALIDATION_ERROR. A non-null
        // one overwrites any existing entry with no duplicate check.
        if (id == null) {
            create(entity);
        } else {
            store.put(id, entity);
        }
    }

    @Override
    public QueryBuilder<E> query() {
        // The builder gets a snapshot copy, so writes after this call don't change what that query
        // sees.
        return new JsonQueryBuilder<>(new ArrayList<>(store.values()));
    }

    @Override
    public Transaction beginTransaction() throws DatabaseException {
        throw new UnsupportedOperationException("Transactions are not supported for in-memory handler.");
    }

    @Override
    public boolean healthCheck() {
        // Always reports healthy, as there is no outside resource to check.
        return true;
    }

    @Override
    public void close() {
        // Drops every entity, and the instance can still be used afterwards.
        store.clear();
    }
}
