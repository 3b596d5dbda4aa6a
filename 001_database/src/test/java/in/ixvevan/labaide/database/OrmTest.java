/*
 * Runs the ORM handler over a SQLite file in each test's JUnit temporary folder. The tests check
 * that the aide creates its table on first use and does CRUD, and that it passes the shared query
 * checks. They check that rollback, commit and plain close decide what happens to work the aide
 * does while a transaction is open. They also check that pool settings reach the Hikari pool, and
 * that build runs the validation query unless testOnBorrow is turned off.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaxxer.hikari.HikariDataSource;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.strategy.OrmStrategy;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ORM handler over a SQLite file. */
class OrmTest {
    @TempDir
    Path dir;

    /**
     * Each call opens a new aide on the same game.db in the test's folder; the caller closes it.
     */
    private DatabaseAide<Hero, UUID> orm() {
        return DatabaseBuilder.builder(Hero.class, UUID.class)
                .orm(config -> config.setJdbcUrl("jdbc:sqlite:" + dir.resolve("game.db")))
                .build();
    }

    @Test
    void createsTheTableAndDoesCrud() throws Exception {
        // The database file is new, so the heroes table must be created before the first insert
        // succeeds.
        try (DatabaseAide<Hero, UUID> aide = orm()) {
            Hero ada = Hero.withId("Ada", 3);
            aide.create(ada);
            aide.createBatch(List.of(Hero.withId("Bob", 7)));
            ada.level = 4;
            aide.update(ada);
            aide.createOrUpdate(Hero.withId("Cy", 5));
            assertEquals(4, aide.read(ada.id).orElseThrow().level);
            aide.delete(ada);
            assertTrue(aide.read(ada.id).isEmpty());
            // Bob and Cy remain after Ada is deleted.
            assertEquals(2, aide.readAll().size());
            assertTrue(aide.isHealthy());
        }
    }

    @Test
    void queries() throws Exception {
        try (DatabaseAide<Hero, UUID> aide = orm()) {
            QueryTest.checkQueries(aide);
        }
    }

    @Test
    void transactionRollbackUndoesAndCommitKeepsTheAidesWork() throws Exception {
        try (DatabaseAide<Hero, UUID> aide = orm()) {
            Hero dropped = Hero.withId("Dropped", 1);
            Hero kept = Hero.withId("Kept", 2);
            // While this transaction is open, the aide's create becomes part of it.
            try (Transaction transaction = aide.beginTransaction()) {
                aide.create(dropped);
                transaction.rollback();
            }
            try (Transaction transaction = aide.beginTransaction()) {
                aide.create(kept);
                transaction.commit();
            }
            // This transaction is closed without commit or rollback. The final assert shows the
            // delete of Kept did not persist, so closing discards uncommitted work.
            try (Transaction transaction = aide.beginTransaction()) {
                aide.deleteById(kept.id);
            }
            // Dropped was rolled back and the uncommitted delete was discarded, so only Kept
            // remains.
            assertEquals(List.of("Kept"), aide.readAll().stream().map(h -> h.name).toList());
        }
    }

    @Test
    void poolSettingsReachThePool() throws Exception {
        // The strategy is built straight from a DatabaseConfig so that its pool can be inspected.
        DatabaseConfig config = new DatabaseConfig().setHandlerType(DatabaseConfig.HandlerType.ORM);
        config.getOrmConfig().setJdbcUrl("jdbc:sqlite:" + dir.resolve("game.db")).setMinimumIdle(1)
                .setConnectionTimeout(Duration.ofSeconds(5)).setIdleTimeout(Duration.ofMinutes(2))
                .setValidationQuery("SELECT 2").setCharacterEncoding("UTF-8");
        OrmStrategy<Hero, UUID> strategy = new OrmStrategy<>(config, Hero.class);
        // Reads the private dataSource field by reflection, so renaming that field breaks this
        // test.
        Field field = OrmStrategy.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        try (HikariDataSource pool = (HikariDataSource) field.get(strategy)) {
            assertEquals(1, pool.getMinimumIdle());
            // Hikari reports timeouts in milliseconds: 5 seconds is 5000 and 2 minutes is 120000.
            assertEquals(5000, pool.getConnectionTimeout());
            assertEquals(120000, pool.getIdleTimeout());
            assertEquals("SELECT 2", pool.getConnectionTestQuery());
            // The character encoding reaches the pool as a data source property, not as a pool
            // setting.
            assertEquals("UTF-8", pool.getDataSourceProperties().get("characterEncoding"));
        }
        strategy.close();
    }

    @Test
    void validationQueryIsRunOnlyWithTestOnBorrow() {
        String url = "jdbc:sqlite:" + dir.resolve("game.db");
        // With testOnBorrow left at its default, the invalid validation query makes build fail, so
        // the query runs by default.
        assertThrows(RuntimeException.class, () -> DatabaseBuilder.builder(Hero.class, UUID.class)
                .orm(config -> config.setJdbcUrl(url).setValidationQuery("SELECT FROM nowhere"))
                .build());
        // With testOnBorrow false, the same invalid query is not run and build succeeds.
        DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .orm(config -> config.setJdbcUrl(url).setValidationQuery("SELECT FROM nowhere").setTestOnBorrow(false))
                .build();
        aide.close();
        // isHealthy is asked after close and is expected to return false rather than throw.
        assertFalse(aide.isHealthy());
    }
}
