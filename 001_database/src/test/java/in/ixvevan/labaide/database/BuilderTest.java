/*
 * Checks DatabaseBuilder's handler rules, that retry settings reach the aide it builds, and that
 * the aide's async CRUD calls give the same results as the plain ones. Once a builder has a
 * handler, calling the same handler kind again is accepted, but switching to another kind throws.
 * Build fails when no handler is set or when the JSON path is blank. Each test keeps its files in
 * its own JUnit temporary folder, so tests share no data.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.exception.DatabaseException;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DatabaseBuilder's choices, and the async calls of the aide it builds. */
class BuilderTest {
    /**
     * JUnit injects a fresh directory here for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void oneHandlerOnlyAndNoneIsRefused() {
        DatabaseBuilder<Hero, UUID> builder = DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(dir.resolve("a.json").toString()));
        // Repeating the handler already chosen is accepted; the next two asserts show that
        // switching to orm or jsonStream throws IllegalStateException instead.
        builder.json(config -> config.setJsonFilePath(dir.resolve("b.json").toString()));
        assertThrows(IllegalStateException.class, () -> builder.orm(config -> config.setJdbcUrl("jdbc:sqlite::memory:")));
        assertThrows(IllegalStateException.class, () -> builder.jsonStream(config -> { }));
        // With no handler chosen, the failure comes at build and is an IllegalArgumentException,
        // not the IllegalStateException thrown on a switch.
        assertThrows(IllegalArgumentException.class, () -> DatabaseBuilder.builder(Hero.class, UUID.class).build());
        // A path of a single space fails at build; only RuntimeException is asserted, so any
        // unchecked type passes.
        assertThrows(RuntimeException.class, () -> DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(" ")).build());
    }

    @Test
    void retrySettingsReachTheAide() {
        DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .retry(retry -> retry.setMaxRetries(2).setRetryDelay(Duration.ofMillis(60)).setBackoffStrategy(DatabaseConfig.BackoffStrategy.FIXED))
                .jsonStream(config -> config.setJsonFilePath(dir.resolve("missing.json").toString()))
                .build();
        long start = System.nanoTime();
        assertThrows(DatabaseException.class, aide::streamAll);
        // With two retries and a FIXED 60 ms delay, the failing stream waits twice, so 2 × 60 =
        // 120 ms is the lower bound. No upper bound is checked.
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toMillis() >= 120);
        aide.close();
    }

    @Test
    void asyncCallsCompleteWithThePlainResults() throws Exception {
        try (DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(dir.resolve("heroes.json").toString()))
                .build()) {
            Hero ada = new Hero("Ada", 3);
            // join blocks until the future completes, so each step sees the write made by the step
            // before it.
            aide.createAsync(ada).join();
            // createAsync has filled in ada.id: the Hero constructor leaves it null, and the reads
            // below look the hero up by it.
            ada.level = 8;
            aide.updateAsync(ada).join();
            assertEquals(8, aide.readAsync(ada.id).join().orElseThrow().level);
            assertEquals(List.of("Ada"), aide.readAllAsync().join().stream().map(h -> h.name).toList());
            aide.deleteAsync(ada).join();
            // A read after the delete completes normally with an empty Optional rather than
            // failing.
            assertTrue(aide.readAsync(ada.id).join().isEmpty());
            aide.createAsync(ada).join();
            CompletionException failure = assertThrows(CompletionException.class, () -> aide.createAsync(ada).join());
            // The DatabaseException sits two causes below the CompletionException thrown by join.
            // With only one level, the inner getCause would be null and getType would throw.
            assertEquals(DatabaseException.ErrorType.DUPLICATE_KEY, ((DatabaseException) failure.getCause().getCause()).getType());
        }
    }
}
