package in.ixvevan.labaide.database.transaction;

import in.ixvevan.labaide.database.exception.DatabaseException;

/**
 * Interface representing a database transaction.
 */
public interface Transaction extends AutoCloseable {

    /**
     * Commits the transaction.
     */
    void commit() throws DatabaseException;

    /**
     * Rolls back the transaction.
     */
    void rollback() throws DatabaseException;

    /**
     * Closes the transaction, ensuring resources are released.
     */
    @Override
    void close() throws DatabaseException;
}
