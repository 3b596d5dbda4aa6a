package in.ixvevan.labaide.database.exception;

/**
 * Custom exception for database operations within the application.
 */
public class DatabaseException extends Exception {

    /**
     * Defines the type of error that occurred during a database operation.
     */
    public enum ErrorType {
        CONNECTION_FAILED,
        ENTITY_NOT_FOUND,
        DUPLICATE_KEY,
        VALIDATION_ERROR,
        TRANSACTION_FAILED,
        CONFIGURATION_ERROR,
        OPERATION_FAILED,
        UNKNOWN
    }

    /**
     * Assigned once by a constructor and never changed. It is not checked for null, so getType
     * returns null if a constructor was given null.
     */
    private final ErrorType type;

    /**
     * Constructs a new DatabaseException with the specified detail message and type.
     *
     * @param message the detail message.
     * @param type the type of the error.
     */
    public DatabaseException(String message, ErrorType type) {
        super(message);
        this.type = type;
    }

    /**
     * Constructs a new DatabaseException with the specified detail message, cause, and type.
     *
     * @param message the detail message.
     * @param type the type of the error.
     * @param cause the cause of the exception.
     */
    public DatabaseException(String message, ErrorType type, Throwable cause) {
        // The cause stays reachable through getCause, so the underlying driver error is kept
        // alongside the category.
        super(message, cause);
        this.type = type;
    }

    /**
     * Gets the type of this exception.
     *
     * @return the ErrorType.
     */
    public ErrorType getType() {
        return type;
    }

    /**
     * Gets the type of this exception (alias for getType).
     *
     * @return the ErrorType.
     * @deprecated use {@link #getType()} instead.
     */
    @Deprecated
    public ErrorType getErrorType() {
        // Delegates to getType, so both accessors always return the same value.
        return getType();
    }
}
