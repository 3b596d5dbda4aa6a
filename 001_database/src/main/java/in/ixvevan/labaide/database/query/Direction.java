package in.ixvevan.labaide.database.query;

/**
 * Represents the direction of ordering in a query.
 */
public enum Direction {
    /** Ascending order. */
    ASC,
    /** Descending order. */
    DESC
}
