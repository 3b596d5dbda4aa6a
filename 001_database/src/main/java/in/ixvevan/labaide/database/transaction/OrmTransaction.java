package in.ixvevan.labaide.database.transaction;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

import in.ixvevan.labaide.database.exception.DatabaseException;

import java.sql.SQLException;

/**
 * ORMLite implementation of Transaction
 */
public class OrmTransaction implements Transaction {

    private final ConnectionSource connectionSource;
    private DatabaseConnection connection;
    private boolean committed = false;
    private boolean rolledBack = false;

    /**
     * Holds one read-write connection with auto-commit off, saved as the source's special
     * connection for this thread, until close() clears it, turns auto-commit back on and returns
     * the connection to the source.
     */
    public OrmTransaction(ConnectionSource connectionSource) throws DatabaseException {
        this.connectionSource = connectionSource;

        try {
            // Get a connection and start transaction
            this.connection = connectionSource.getReadWriteConnection(null);
            this.connection.setAutoCommit(false);
            // DAO work on this thread now runs on this connection, so it joins the transaction.
            connectionSource.saveSpecialConnection(connection);
        } catch (SQLException e) {
            // The connection taken above goes back to the source, so a failed begin keeps none out.
            if (connection != null) {
                try {
                    connectionSource.releaseConnection(connection);
                } catch (SQLException releaseException) {
                    e.addSuppressed(releaseException);
                }
            }
            throw new DatabaseException(
                "Failed to begin ORM transaction",
                DatabaseException.ErrorType.TRANSACTION_FAILED,
                e
            );
        }
    }


    @Override
    public void commit() throws DatabaseException {
        if (connection != null && !committed && !rolledBack) {
            try {
                // A null savepoint commits the whole transaction. The flag is set only on success,
                // so after a failed commit close() still rolls back.
                connection.commit(null);
                committed = true;
            } catch (SQLException e) {
                throw new DatabaseException(
                    "Failed to commit ORM transaction",
                    DatabaseException.ErrorType.TRANSACTION_FAILED,
                    e
                );
            }
        } else {
            throw new IllegalStateException("Transaction is not active.");
        }
    }

    @Override
    public void rollback() throws DatabaseException {
        if (connection != null && !committed && !rolledBack) {
            try {
                connection.rollback(null);
                rolledBack = true;
            } catch (SQLException e) {
                throw new DatabaseException(
                    "Failed to rollback ORM transaction",
                    DatabaseException.ErrorType.TRANSACTION_FAILED,
                    e
                );
            }
        } else {
            throw new IllegalStateException("Transaction is not active.");
        }
    }

    @Override
    public void close() throws DatabaseException {
        if (connection != null) {
            try {
                // If not committed or rolled back, rollback
                if (!committed && !rolledBack) {
                    // If the rollback fails, its exception still propagates, but only after the
                    // finally block has reset and released the connection. An exception thrown
                    // inside that block replaces it.
                    rollback();
                }
            } finally {
                // Always restore auto-commit and release connection.
                // Try/finally chain: a failure to reset auto-commit must not
                // prevent the connection from being released.
                connectionSource.clearSpecialConnection(connection);
                SQLException autoCommitException = null;
                try {
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    autoCommitException = e;
                } finally {
                    try {
                        connectionSource.releaseConnection(connection);
                    } catch (SQLException e) {
                        // When both steps fail, the release error is attached as suppressed to the
                        // auto-commit error, which is thrown below. A release failure on its own
                        // is thrown directly.
                        if (autoCommitException != null) {
                            autoCommitException.addSuppressed(e);
                        } else {
                            throw new DatabaseException(
                                    "Failed to release ORM connection",
                                    DatabaseException.ErrorType.TRANSACTION_FAILED,
                                    e
                            );
                        }
                    }
                }
                if (autoCommitException != null) {
                    throw new DatabaseException(
                            "Failed to reset auto-commit on ORM connection",
                            DatabaseException.ErrorType.TRANSACTION_FAILED,
                            autoCommitException
                    );
                }
            }
        }
    }
}
