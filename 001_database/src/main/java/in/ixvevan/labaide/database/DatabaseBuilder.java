package in.ixvevan.labaide.database;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;

import java.util.function.Consumer;

/**
 * A fluent builder class for constructing {@link DatabaseAide} instances.
 *
 * @param <E> The entity type.
 * @param <ID> The ID field type.
 */
public class DatabaseBuilder<E, ID> {
    private final Class<E> entityClass;
    private final Class<ID> idClass;
    /**
     * One config per builder. Every configurator mutates it, and the same instance is handed to
     * each aide this builder builds.
     */
    private final DatabaseConfig config = new DatabaseConfig();

    /**
     * Constructor for the builder.
     *
     * @param entityClass The class of the entity.
     * @param idClass The class of the ID field.
     */
    public DatabaseBuilder(Class<E> entityClass, Class<ID> idClass) {
        this.entityClass = entityClass;
        this.idClass = idClass;
    }

    /**
     * Creates a new builder instance.
     *
     * @param entityClass The class of the entity.
     * @param idClass The class of the ID field.
     * @param <E> The entity type.
     * @param <ID> The ID type.
     * @return A new DatabaseBuilder instance.
     */
    public static <E, ID> DatabaseBuilder<E, ID> builder(Class<E> entityClass, Class<ID> idClass) {
        return new DatabaseBuilder<>(entityClass, idClass);
    }

    /**
     * Configures the database for ORM (relational) operations.
     *
     * @param ormConfigurator A consumer to configure the {@link DatabaseConfig.OrmConfig}.
     * @return This builder instance for chaining.
     */
    public DatabaseBuilder<E, ID> orm(Consumer<DatabaseConfig.OrmConfig> ormConfigurator) {
        // The check runs before setHandlerType. Repeating the same handler type is allowed and
        // applies the configurator again to the same sub-config.
        checkHandlerNotSet(DatabaseConfig.HandlerType.ORM);
        config.setHandlerType(DatabaseConfig.HandlerType.ORM);
        ormConfigurator.accept(config.getOrmConfig());
        return this;
    }

    /**
     * Configures the database for ODM (NoSQL) operations.
     *
     * @param odmConfigurator A consumer to configure the {@link DatabaseConfig.OdmConfig}.
     * @return This builder instance for chaining.
     */
    public DatabaseBuilder<E, ID> odm(Consumer<DatabaseConfig.OdmConfig> odmConfigurator) {
        checkHandlerNotSet(DatabaseConfig.HandlerType.ODM);
        config.setHandlerType(DatabaseConfig.HandlerType.ODM);
        odmConfigurator.accept(config.getOdmConfig());
        return this;
    }

    /**
     * Configures the database for JSON (standard file-based) operations.
     *
     * @param jsonConfigurator A consumer to configure the {@link DatabaseConfig.JsonConfig}.
     * @return This builder instance for chaining.
     */
    public DatabaseBuilder<E, ID> json(Consumer<DatabaseConfig.JsonConfig> jsonConfigurator) {
        checkHandlerNotSet(DatabaseConfig.HandlerType.JSON);
        config.setHandlerType(DatabaseConfig.HandlerType.JSON);
        jsonConfigurator.accept(config.getJsonConfig());
        return this;
    }

    /**
     * Configures the database for streaming JSON operations.
     *
     * @param jsonConfigurator A consumer to configure the {@link DatabaseConfig.JsonConfig}.
     * @return This builder instance for chaining.
     */
    public DatabaseBuilder<E, ID> jsonStream(Consumer<DatabaseConfig.JsonConfig> jsonConfigurator) {
        // JSON and JSON_STREAM share getJsonConfig(), but they count as different types, so a
        // builder can use only one of them.
        checkHandlerNotSet(DatabaseConfig.HandlerType.JSON_STREAM);
        config.setHandlerType(DatabaseConfig.HandlerType.JSON_STREAM);
        jsonConfigurator.accept(config.getJsonConfig());
        return this;
    }

    /**
     * Internal helper method to ensure only one database handler type is configured.
     *
     * @param newType The handler type being set.
     * @throws IllegalStateException if another handler type has already been configured.
     */
    private void checkHandlerNotSet(DatabaseConfig.HandlerType newType) {
        // A null handler type means nothing is configured yet. Only switching to a different type
        // is rejected.
        if (config.getHandlerType() != null && config.getHandlerType() != newType) {
            throw new IllegalStateException(
                    String.format("Cannot set handler to %s. Handler type is already set to %s. Multiple database connection types are not allowed.",
                            newType, config.getHandlerType()));
        }
    }

    /**
     * Configures the retry policy for database operations.
     *
     * @param retryConfigurator A consumer to configure the {@link DatabaseConfig.RetryConfig}.
     * @return This builder instance for chaining.
     */
    public DatabaseBuilder<E, ID> retry(Consumer<DatabaseConfig.RetryConfig> retryConfigurator) {
        // Retry settings are independent of the handler type and can be set before or after it.
        retryConfigurator.accept(config.getRetryConfig());
        return this;
    }

    /**
     * Builds the {@link DatabaseAide} instance after validating the configuration.
     *
     * @return A configured {@link DatabaseAide} object.
     * @throws RuntimeException if the configuration is invalid.
     */
    public DatabaseAide<E, ID> build() {
        try {
            // Validation runs before the aide is constructed. A DatabaseException from either step
            // is rethrown unchecked, so build() declares no checked exception. The aide gets its
            // own cached thread pool and must be closed.
            config.validate();
            return new DatabaseAide<>(entityClass, idClass, config);
        } catch (DatabaseException e) {
            throw new RuntimeException("Failed to build DatabaseAide: " + e.getMessage(), e);
        }
    }
}
