package in.ixvevan.labaide.database.query;

import in.ixvevan.labaide.database.exception.DatabaseException;

import java.util.List;

/**
 * A fluent interface for building database queries. It abstracts the complexities of
 * the underlying database-specific query languages (ORM, ODM, JSON file).
 *
 * @param <E> The type of entity to be queried.
 */
public interface QueryBuilder<E> {

    /**
     * Adds an equality condition to the query.
     *
     * @param field The field name to match.
     * @param value The value to match against.
     * @return This QueryBuilder instance for method chaining.
     */
    QueryBuilder<E> where(String field, Object value);

    /**
     * Adds a comparison condition to the query.
     *
     * @param field The field name to compare.
     * @param op The comparison operator (e.g., GREATER_THAN, LESS_THAN).
     * @param value The value to compare against.
     * @return This QueryBuilder instance for method chaining.
     */
    QueryBuilder<E> where(String field, Operator op, Object value);

    /**
     * Adds an ordering clause to the query.
     *
     * @param field The field to order by.
     * @param direction The direction (e.g., ASC, DESC).
     * @return This QueryBuilder instance for method chaining.
     */
    QueryBuilder<E> orderBy(String field, Direction direction);

    /**
     * Limits the number of results returned by the query.
     *
     * @param limit The maximum number of results.
     * @return This QueryBuilder instance for method chaining.
     */
    QueryBuilder<E> limit(int limit);

    /**
     * Skips a number of results from the beginning of the query.
     *
     * @param offset The number of results to skip.
     * @return This QueryBuilder instance for method chaining.
     */
    QueryBuilder<E> offset(int offset);

    /**
     * Executes the built query and returns a list of results.
     *
     * @return A list of entities matching the query.
     * @throws DatabaseException if a database error occurs.
     */
    List<E> execute() throws DatabaseException;

    /**
     * Executes a count query based on the defined conditions without retrieving the entities.
     *
     * @return The count of entities matching the query.
     * @throws DatabaseException if a database error occurs.
     */
    long count() throws DatabaseException;
}
