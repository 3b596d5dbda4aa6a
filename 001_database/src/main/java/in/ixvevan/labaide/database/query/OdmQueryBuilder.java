/*
 * Turns the fluent calls into a Morphia query against a MongoDB datastore. Each where call appends
 * one Morphia Filter, while orderBy, limit and offset are written into a single FindOptions. The
 * query object is created in the constructor; execute and count attach the collected filters
 * joined by and, then execute reads a cursor using the FindOptions and count asks the query for
 * its count. Failures during those two calls come back as DatabaseException of type
 * OPERATION_FAILED with the original cause.
 */
package in.ixvevan.labaide.database.query;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.Sort;
import dev.morphia.query.filters.Filter;
import dev.morphia.query.filters.Filters;
import dev.morphia.query.internal.MorphiaCursor;

import in.ixvevan.labaide.database.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * A QueryBuilder implementation for MongoDB using the Morphia ODM framework.
 * Builds Morphia-compatible queries, filters, and sorting logic.
 *
 * @param <E> The type of entity to be queried.
 */
public class OdmQueryBuilder<E> implements QueryBuilder<E> {

    private final Query<E> query;
    /**
     * Conditions wait here and are attached to query only in execute or count, so where may be
     * called before or after orderBy, limit and offset.
     */
    private final List<Filter> filters = new ArrayList<>();
    /**
     * Holds sort, limit and skip; only execute passes it on, so count is unaffected by them.
     */
    private final FindOptions findOptions;

    public OdmQueryBuilder(Datastore datastore, Class<E> entityClass) {
        this.query = datastore.find(entityClass);
        this.findOptions = new FindOptions();
    }

    @Override
    public QueryBuilder<E> where(String field, Object value) {
        return where(field, Operator.EQUALS, value);
    }

    @Override
    public QueryBuilder<E> where(String field, Operator op, Object value) {
        switch (op) {
            case EQUALS:
                filters.add(Filters.eq(field, value));
                break;
            case NOT_EQUALS:
                filters.add(Filters.ne(field, value));
                break;
            case GREATER_THAN:
                filters.add(Filters.gt(field, value));
                break;
            case GREATER_THAN_OR_EQUAL:
                filters.add(Filters.gte(field, value));
                break;
            case LESS_THAN:
                filters.add(Filters.lt(field, value));
                break;
            case LESS_THAN_OR_EQUAL:
                filters.add(Filters.lte(field, value));
                break;
            case IN:
                // IN and NOT_IN need an Iterable; anything else, an array included, fails at once
                // with IllegalArgumentException instead of at execute.
                if (value instanceof Iterable) {
                    filters.add(Filters.in(field, (Iterable<?>) value));
                } else {
                    throw new IllegalArgumentException("IN operator requires an Iterable value");
                }
                break;
            case NOT_IN:
                 if (value instanceof Iterable) {
                    filters.add(Filters.nin(field, (Iterable<?>) value));
                } else {
                    throw new IllegalArgumentException("NOT_IN operator requires an Iterable value");
                }
                break;
            case LIKE:
                // The value's text is used as a regular expression, so a '%' in it is a literal
                // character, not a wildcard; a null value throws NullPointerException here.
                filters.add(Filters.regex(field, value.toString()));
                break;
            default:
                // Every current Operator constant has a case above, so this branch is not reached
                // with them.
                throw new UnsupportedOperationException("Operator " + op + " not supported by OdmQueryBuilder");
        }
        return this;
    }

    @Override
    public QueryBuilder<E> orderBy(String field, Direction direction) {
        findOptions.sort(direction == Direction.ASC ? Sort.ascending(field) : Sort.descending(field));
        return this;
    }

    @Override
    public QueryBuilder<E> limit(int limit) {
        findOptions.limit(limit);
        return this;
    }

    @Override
    public QueryBuilder<E> offset(int offset) {
        findOptions.skip(offset);
        return this;
    }

    @Override
    public List<E> execute() throws DatabaseException {
        try {
            if (!filters.isEmpty()) {
                // All conditions are joined into one and filter, e.g. age GREATER_THAN 30 plus
                // city EQUALS a name matches only documents meeting both.
                query.filter(Filters.and(filters.toArray(new Filter[0])));
            }
            // Try-with-resources closes the cursor once toList has read every matching document.
            try (MorphiaCursor<E> cursor = query.iterator(findOptions)) {
                return cursor.toList();
            }
        } catch (Exception e) {
            // Runtime exceptions from Morphia or the driver are caught too and wrapped with their
            // cause.
            throw new DatabaseException("Failed to execute ODM query", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public long count() throws DatabaseException {
         try {
            if (!filters.isEmpty()) {
                query.filter(Filters.and(filters.toArray(new Filter[0])));
            }
            // Uses the filters but not findOptions, so limit, offset and sort do not change the
            // count.
            return query.count();
        } catch (Exception e) {
            throw new DatabaseException("Failed to execute ODM count query", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }
}
