package in.ixvevan.labaide.database.query;

/**
 * Represents an operator used in a query condition.
 */
public enum Operator {
    /** Equals operator. */
    EQUALS,
    /** Not equals operator. */
    NOT_EQUALS,
    /** Greater than operator. */
    GREATER_THAN,
    /** Greater than or equal operator. */
    GREATER_THAN_OR_EQUAL,
    /** Less than operator. */
    LESS_THAN,
    /** Less than or equal operator. */
    LESS_THAN_OR_EQUAL,
    /** Like operator (for string matching). */
    LIKE,
    /** In operator (for matching against a collection of values). */
    IN,
    /** Not in operator. */
    NOT_IN
}
