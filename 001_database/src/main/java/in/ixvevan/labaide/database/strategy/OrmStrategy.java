/*
 * Runs the persistence operations through ORMLite over a HikariCP connection pool, with one pool
 * per instance. The constructor does all setup at once: it builds the pool from the ORM settings,
 * wraps it in a connection source, creates the entity's table if it is absent and then creates the
 * DAO. Each CRUD method hands off to that single DAO and wraps any SQLException as an
 * OPERATION_FAILED DatabaseException. Query builders and transactions are made new on each call
 * over the shared DAO or connection source, and close releases the source and then the pool.
 */
package in.ixvevan.labaide.database.strategy;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.DataSourceConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.OrmQueryBuilder;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.transaction.OrmTransaction;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ORM persistence strategy implementation using ORMLite.
 *
 * @param <E>  The entity type
 * @param <ID> The type of the entity's ID
 */
public class OrmStrategy<E, ID> implements PersistenceStrategy<E, ID> {
    private static final Logger log = LoggerFactory.getLogger(OrmStrategy.class);

    private final DatabaseConfig.OrmConfig config;
    private final Class<E> entityClass;
    /**
     * These three are not final because initialize assigns them after construction begins. They
     * stay null if setup fails before reaching them, and close allows for that.
     */
    private ConnectionSource connectionSource;
    private HikariDataSource dataSource;
    private Dao<E, ID> dao;

    /**
     * Construction opens the pool and may create the table, so it talks to the database itself and
     * throws DatabaseException when that fails.
     */
    public OrmStrategy(DatabaseConfig config, Class<E> entityClass) throws DatabaseException {
        this.config = config.getOrmConfig();
        this.entityClass = entityClass;
        initialize();
    }

    private void initialize() throws DatabaseException {
        try {
            // Create HikariCP data source
            this.dataSource = new HikariDataSource(getHikariConfiguration());
            // ORMLite gets its connections only through this source, which draws them from the
            // Hikari pool. The URL lets ORMLite pick the matching database type.
            this.connectionSource = new DataSourceConnectionSource(dataSource, config.getJdbcUrl());

            // Ensure the table exists
            TableUtils.createTableIfNotExists(connectionSource, entityClass);

            // Initialize the DAO
            this.dao = DaoManager.createDao(connectionSource, entityClass);

            log.debug("ORM Strategy initialized for entity {}.", entityClass.getSimpleName());

        } catch (SQLException e) {
            // Releases whatever was opened before the failure, for example the pool when table
            // creation fails, so a failed construction does not leave connections open.
            close(); // Clean up resources on failure
            throw new DatabaseException("Failed to initialize ORM strategy", DatabaseException.ErrorType.CONFIGURATION_ERROR, e);
        }
    }

    /**
     * A missing URL throws IllegalArgumentException. It reaches the caller unwrapped, because
     * initialize catches only SQLException.
     */
    private HikariConfig getHikariConfiguration() {
        HikariConfig hikariConfig = new HikariConfig();

        if (config.getJdbcUrl() == null) {
            throw new IllegalArgumentException("JDBC URL is required for ORM handler.");
        }
        hikariConfig.setJdbcUrl(config.getJdbcUrl());

        if (config.getUsername() != null) {
            hikariConfig.setUsername(config.getUsername());
        }
        if (config.getPassword() != null) {
            hikariConfig.setPassword(config.getPassword());
        }
        // An explicit driver class wins. Otherwise a driver is inferred only for the two prefixes
        // below: for example, "jdbc:sqlite:lab.db" gets the second class. Any other URL leaves
        // Hikari to find a driver from the URL.
        if (config.getDriverClassName() != null) {
            hikariConfig.setDriverClassName(config.getDriverClassName());
        } else if (config.getJdbcUrl().startsWith("jdbc:mysql:")) {
            hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        } else if (config.getJdbcUrl().startsWith("jdbc:sqlite:")) {
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
        }

        if (config.isUseSSL()) {
            hikariConfig.addDataSourceProperty("useSSL", true);
        }
        // Defaults to the entity's simple name plus a suffix, for example "Sample_ORMPool" for an
        // entity class named Sample.
        hikariConfig.setPoolName(Optional.ofNullable(config.getPoolName()).orElse(entityClass.getSimpleName() + "_ORMPool"));
        // A setting of zero or below falls back to 10, so 0 gives 10 while 4 stays 4.
        hikariConfig.setMaximumPoolSize(config.getMaximumPoolSize() > 0 ? config.getMaximumPoolSize() : 10);
        hikariConfig.setMinimumIdle(config.getMinimumIdle());
        // Both timeouts must be non-null Durations, since toMillis is called on them.
        hikariConfig.setConnectionTimeout(config.getConnectionTimeout().toMillis());
        hikariConfig.setIdleTimeout(config.getIdleTimeout().toMillis());
        // With testOnBorrow off, the pool keeps its own check (JDBC isValid) instead of the query.
        if (config.isTestOnBorrow()) {
            hikariConfig.setConnectionTestQuery(config.getValidationQuery());
        }
        hikariConfig.addDataSourceProperty("characterEncoding", config.getCharacterEncoding());

        return hikariConfig;
    }


    @Override
    public void create(E entity) throws DatabaseException {
        try {
            dao.create(entity);
        } catch (SQLException e) {
            throw new DatabaseException("Failed to create entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void createBatch(Collection<E> entities) throws DatabaseException {
        try {
            dao.create(entities);
        } catch (SQLException e) {
            throw new DatabaseException("Failed to create batch of entities", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    /**
     * ORMLite yields null when no row has the id, which becomes an empty Optional rather than an
     * exception.
     */
    @Override
    public Optional<E> read(ID id) throws DatabaseException {
        try {
            return Optional.ofNullable(dao.queryForId(id));
        } catch (SQLException e) {
            throw new DatabaseException("Failed to read entity with id: " + id, DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public List<E> readAll() throws DatabaseException {
        try {
            return dao.queryForAll();
        } catch (SQLException e) {
            throw new DatabaseException("Failed to read all entities", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    /**
     * Builds the whole list through readAll first, so every row is in memory before the stream
     * yields anything.
     */
    @Override
    public Stream<E> streamAll() throws DatabaseException {
        return readAll().stream();
    }

    /**
     * Zero updated rows, as when no row has the entity's id, is only logged and not treated as a
     * failure.
     */
    @Override
    public void update(E entity) throws DatabaseException {
        try {
            int updatedRows = dao.update(entity);
            if (updatedRows == 0) {
                log.warn("ORM update for entity {} affected 0 rows. Entity might not exist.", entity);
            }
        } catch (SQLException e) {
            throw new DatabaseException("Failed to update entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void delete(E entity) throws DatabaseException {
        try {
            dao.delete(entity);
        } catch (SQLException e) {
            throw new DatabaseException("Failed to delete entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    @Override
    public void deleteById(ID id) throws DatabaseException {
        try {
            dao.deleteById(id);
        } catch (SQLException e) {
            throw new DatabaseException("Failed to delete entity with id: " + id, DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    /**
     * ORMLite chooses between insert and update by whether a row with the entity's id already
     * exists.
     */
    @Override
    public void createOrUpdate(E entity) throws DatabaseException {
        try {
            dao.createOrUpdate(entity);
        } catch (SQLException e) {
            throw new DatabaseException("Failed to create or update entity", DatabaseException.ErrorType.OPERATION_FAILED, e);
        }
    }

    /**
     * Each call returns a new builder bound to the shared DAO. Likewise, each transaction below
     * gets the shared connection source.
     */
    @Override
    public QueryBuilder<E> query() {
        return new OrmQueryBuilder<>(dao);
    }

    @Override
    public Transaction beginTransaction() throws DatabaseException {
        return new OrmTransaction(connectionSource);
    }

    /**
     * Checks in order that the pool exists, that it is running and that the table exists. Only the
     * table lookup can throw, and that is logged and reported as false.
     */
    @Override
    public boolean healthCheck() {
        try {
            return dataSource != null && dataSource.isRunning() && dao.isTableExists();
        } catch (SQLException e) {
            log.error("Health check failed for ORM strategy", e);
            return false;
        }
    }

    /**
     * The source is closed before the pool. An error closing the source is only logged, so the
     * pool is still shut down.
     */
    @Override
    public void close() {
        if (connectionSource != null) {
            try {
                connectionSource.close();
                log.debug("ORMLite ConnectionSource closed.");
            } catch (Exception e) {
                log.warn("Error closing ORMLite ConnectionSource: {}", e.getMessage());
            }
        }
        if (dataSource != null) {
            dataSource.close();
            log.debug("Hikari DataSource closed.");
        }
    }

    // ORM-specific access
    public Dao<E, ID> getDao() {
        return dao;
    }

    /**
     * Raw ORMLite handles for features beyond the interface. They stop working once this instance
     * is closed.
     */
    public ConnectionSource getConnectionSource() {
        return connectionSource;
    }
}
