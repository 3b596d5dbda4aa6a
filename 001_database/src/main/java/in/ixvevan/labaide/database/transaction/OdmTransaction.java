/*
 * Wraps a MongoDB ClientSession so that one transaction starts when the object is built and ends
 * through commit, rollback or close. The committed and rolledBack flags, together with the
 * session's active-transaction check, let only the first commit or rollback act; any later call
 * throws IllegalStateException. close aborts a transaction still open, then closes the session.
 */
package in.ixvevan.labaide.database.transaction;

import com.mongodb.client.ClientSession;

import in.ixvevan.labaide.database.exception.DatabaseException;

/**
 * MongoDB ODM implementation of Transaction
 */
public class OdmTransaction implements Transaction {

    private final ClientSession clientSession;
    private boolean committed = false;
    private boolean rolledBack = false;

    public OdmTransaction(ClientSession clientSession) {
        this.clientSession = clientSession;
        // Starting here puts the session in a transaction from creation, before any work uses it.
        this.clientSession.startTransaction();
    }


    @Override
    public void commit() throws DatabaseException {
        if (clientSession.hasActiveTransaction() && !committed && !rolledBack) {
            try {
                clientSession.commitTransaction();
                // The flag is set only after the driver call succeeds, so a failed commit still
                // allows rollback while the session stays active.
                committed = true;
            } catch (Exception e) {
                throw new DatabaseException(
                    "Failed to commit ODM transaction",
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
        if (clientSession.hasActiveTransaction() && !committed && !rolledBack) {
            try {
                clientSession.abortTransaction();
                rolledBack = true;
            } catch (Exception e) {
                throw new DatabaseException(
                    "Failed to rollback ODM transaction",
                    DatabaseException.ErrorType.TRANSACTION_FAILED,
                    e
                );
            }
        } else {
            throw new IllegalStateException("Transaction is not active.");
        }
    }

    @Override
    public void close() {
        // This is skipped after a commit or rollback, so close then only closes the session.
        if (clientSession.hasActiveTransaction() && !committed && !rolledBack) {
            // Abort the still-open transaction on close if not committed
            clientSession.abortTransaction();
        }
        clientSession.close();
    }
}
