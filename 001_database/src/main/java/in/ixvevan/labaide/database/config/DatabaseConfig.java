/*
 * Holds the settings for a database layer that runs on one of four handler kinds, with a settings
 * group for each backend and one for retries. Each group is built with its defaults when the outer
 * object is created, so callers can chain setters on it at once. The only check is validate(), and
 * callers must invoke it themselves. Lombok @Data adds getters, equals, hashCode and toString. The
 * hand-written setters return this for chaining, so Lombok does not generate its own setters with
 * those names.
 */
package in.ixvevan.labaide.database.config;

import java.time.Duration;
import lombok.Data;

@Data
public class DatabaseConfig {

    /**
     * This field has no default and stays null until set, so validate() fails on a fresh instance.
     */
    private HandlerType handlerType;
    /**
     * All backend groups exist at once, even the ones the chosen handler type never uses. Nothing
     * here checks that the chosen group's fields are filled in.
     */
    private OrmConfig ormConfig = new OrmConfig();
    private OdmConfig odmConfig = new OdmConfig();
    private JsonConfig jsonConfig = new JsonConfig();
    private RetryConfig retryConfig = new RetryConfig();

    /**
     * Only the handler type is checked. A null jdbcUrl, mongoUri or jsonFilePath still passes
     * here.
     */
    public void validate() {
        if (handlerType == null) {
            throw new IllegalArgumentException("HandlerType cannot be null.");
        }
    }

    public enum HandlerType {
        ORM,
        ODM,
        JSON,
        JSON_STREAM
    }

    @Data
    public static class OrmConfig {
        private String jdbcUrl;
        private String username;
        private String password;
        private String driverClassName;
        private boolean useSSL;
        private String poolName;
        /**
         * By default the pool keeps 2 idle connections and grows to at most 10. Nothing here
         * enforces minimumIdle <= maximumPoolSize or non-negative values.
         */
        private int minimumIdle = 2;
        private int maximumPoolSize = 10;
        /**
         * Waits default to 30 seconds to get a connection and 10 minutes before an idle one may be
         * dropped. A null Duration can be set.
         */
        private Duration connectionTimeout = Duration.ofSeconds(30);
        private Duration idleTimeout = Duration.ofMinutes(10);
        /**
         * When this is true, the validationQuery string is the statement set for checking a
         * connection before use.
         */
        private boolean testOnBorrow = true;
        private String validationQuery = "SELECT 1";
        private String characterEncoding = "utf8";

        public OrmConfig setCharacterEncoding(String characterEncoding) {
            this.characterEncoding = characterEncoding;
            return this;
        }

        public OrmConfig setJdbcUrl(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
            return this;
        }

        public OrmConfig setUsername(String username) {
            this.username = username;
            return this;
        }

        public OrmConfig setPassword(String password) {
            this.password = password;
            return this;
        }

        public OrmConfig setDriverClassName(String driverClassName) {
            this.driverClassName = driverClassName;
            return this;
        }

        public OrmConfig setUseSSL(boolean useSSL) {
            this.useSSL = useSSL;
            return this;
        }

        public OrmConfig setPoolName(String poolName) {
            this.poolName = poolName;
            return this;
        }

        public OrmConfig setMinimumIdle(int minimumIdle) {
            this.minimumIdle = minimumIdle;
            return this;
        }

        public OrmConfig setMaximumPoolSize(int maximumPoolSize) {
            this.maximumPoolSize = maximumPoolSize;
            return this;
        }

        public OrmConfig setConnectionTimeout(Duration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public OrmConfig setIdleTimeout(Duration idleTimeout) {
            this.idleTimeout = idleTimeout;
            return this;
        }

        public OrmConfig setTestOnBorrow(boolean testOnBorrow) {
            this.testOnBorrow = testOnBorrow;
            return this;
        }

        public OrmConfig setValidationQuery(String validationQuery) {
            this.validationQuery = validationQuery;
            return this;
        }
    }

    @Data
    public static class OdmConfig {

        private String mongoUri;
        private String dbName;

        public OdmConfig setMongoUri(String mongoUri) {
            this.mongoUri = mongoUri;
            return this;
        }

        public OdmConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }
    }

    @Data
    public static class JsonConfig {
        private String jsonFilePath;

        public JsonConfig setJsonFilePath(String jsonFilePath) {
            this.jsonFilePath = jsonFilePath;
            return this;
        }
    }

    // Nested class for retry settings
    @Data
    public static class RetryConfig {
        /**
         * Defaults give 3 retries, starting from a 1 second delay and using exponential backoff.
         * How the delay grows from one attempt to the next is not computed in this class.
         */
        private int maxRetries = 3;
        private Duration retryDelay = Duration.ofSeconds(1);
        private BackoffStrategy backoffStrategy = BackoffStrategy.EXPONENTIAL;

        public RetryConfig setMaxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public RetryConfig setRetryDelay(Duration retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public RetryConfig setBackoffStrategy(BackoffStrategy backoffStrategy) {
            this.backoffStrategy = backoffStrategy;
            return this;
        }
    }

    /**
     * These constants only name a strategy. The waiting logic itself is not in this class.
     */
    public enum BackoffStrategy {
        NONE,
        FIXED,
        EXPONENTIAL
    }

    // Set methods
    public DatabaseConfig setHandlerType(HandlerType handlerType) {
        this.handlerType = handlerType;
        return this;
    }

    /**
     * Passing null here replaces the default group, so the matching getter then returns null
     * instead of an object with defaults.
     */
    public DatabaseConfig setOrmConfig(OrmConfig ormConfig) {
        this.ormConfig = ormConfig;
        return this;
    }

    public DatabaseConfig setOdmConfig(OdmConfig odmConfig) {
        this.odmConfig = odmConfig;
        return this;
    }

    public DatabaseConfig setJsonConfig(JsonConfig jsonConfig) {
        this.jsonConfig = jsonConfig;
        return this;
    }

    public DatabaseConfig setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
        return this;
    }
}
