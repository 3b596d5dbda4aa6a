/*
 * Drives an OrmLite query builder obtained from the given Dao. Each where call appends a condition
 * to a single Where clause, orderBy, limit and offset set the statement directly, and execute and
 * count both run that same builder. A SQLException raised while building is rethrown as the
 * unchecked QueryBuildException, since the fluent methods declare no checked exceptions, while
 * failures while running become DatabaseException of type OPERATION_FAILED.
 */
package in.ixvevan.labaide.database.query;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import in.ixvevan.labaide.database.exception.DatabaseException;

import java.sql.SQLException;
import java.util.List;

/**
 * A QueryBuilder implementation for relational databases using the ORM framework.
 * Builds dynamic queries, including filtering, sorting, and pagination.
 *
 * @param <E> The type of entity to be queried.
 */
public class OrmQueryBuilder<E, ID> implements QueryBuilder<E> {

    /**
     * Every method below changes this one builder, so execute and count see all earlier calls.
     */
    private final com.j256.ormlite.stmt.QueryBuilder<E, ID> ormLiteQueryBuilder;
    /**
     * Opened by the first condition, so a query without conditions has no where clause. Every
     * later condition is ANDed onto it.
     */
    private Where<E, ID> where;

    /**
     * A custom RuntimeException to wrap SQLExceptions that occur during query building.
     */
    public static class QueryBuildException extends RuntimeException {
        public QueryBuildException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public OrmQueryBuilder(Dao<E, ID> dao) {
        this.ormLiteQueryBuilder = dao.queryBuilder();
    }

    @Override
    public QueryBuilder<E> where(String field, Object value) {
        return where(field, Operator.EQUALS, value);
    }

    @Override
    public QueryBuilder<E> where(String field, Operator op, Object value) {
        try {
            // The first condition opens the clause; each later one calls and() first, so where a =
            // 1 then where b = 2 gives a = 1 AND b = 2.
            if (where == null) {
                where = ormLiteQueryBuilder.where();
            } else {
                where.and();
            }
            switch (op) {
                case EQUALS:
                    where.eq(field, value);
                    break;
                case NOT_EQUALS:
                    where.ne(field, value);
                    break;
                case GREATER_THAN:
                    where.gt(field, value);
                    break;
                case GREATER_THAN_OR_EQUAL:
                    where.ge(field, value);
                    break;
                case LESS_THAN:
                    where.lt(field, value);
                    break;
                case LESS_THAN_OR_EQUAL:
                    where.le(field, value);
                    break;
                case LIKE:
                    where.like(field, value);
                    break;
                case IN:
                    // An Iterable gives an IN over its elements; any other value goes to the
                    // varargs form as a single argument, giving a one-value IN list.
                    if (value instanceof Iterable<?> values) {
                        where.in(field, values);
                    } else {
                        where.in(field, value);
                    }
                    break;
                case NOT_IN:
                    if (value instanceof Iterable<?> values) {
                        where.notIn(field, values);
                    } else {
                        where.notIn(field, value);
                    }
                    break;
                default:
                    // All nine Operator constants have cases above, so this branch is not reached
                    // with them.
                    throw new UnsupportedOperationException("Operator " + op + " not supported by OrmQueryBuilder");
            }
            return this;
        } catch (SQLException e) {
            // Wrapped unchecked because where declares no checked exception.
            throw new QueryBuildException("Failed to build query where clause", e);
        }
    }

    @Override
    public QueryBuilder<E> orderBy(String field, Direction direction) {
        // OrmLite takes a boolean: true for ASC, false for DESC.
        ormLiteQueryBuilder.orderBy(field, direction == Direction.ASC);
        return this;
    }

    @Override
    public QueryBuilder<E> limit(int limit) {
        // Widened to long as OrmLite expects.
        ormLiteQueryBuilder.limit((long) limit);
        return this;
    }

    @Override
    public QueryBuilder<E> offset(int offset) {
        try {
            // Unlike limit, OrmLite's offset declares SQLException, hence the wrapping below.
            ormLiteQueryBuilder.offset((long) offset);
            return this;
        } catch (SQLException e) {
            throw new QueryBuildException("Failed to set offset", e);
        }
    }

    @Override
    public List<E> execute() throws DatabaseException {
        try {
            // Runs the statement built so far, with every condition, ordering, limit and offset
            // applied.
            return ormLiteQueryBuilder.query();
        } catch (SQLException e) {
            throw new DatabaseException("Failed to execute ORM query", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public long count() throws DatabaseException {
        try {
            // Counts rows with the same builder, so the where conditions apply to the count as
            // well.
            return ormLiteQueryBuilder.countOf();
        } catch (SQLException e) {
            throw new DatabaseException("Failed to execute ORM count query", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }
}
