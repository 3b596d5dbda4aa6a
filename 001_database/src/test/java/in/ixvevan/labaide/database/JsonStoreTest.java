/*
 * Tests the JSON handlers through DatabaseBuilder. The file store must write every kind of change
 * to disk, so a second aide opened on the same path reads it back. It must also reject duplicate
 * ids, batch entries without an id and updates of unknown entities, each with a typed
 * DatabaseException. The streaming store reads a file that the file store wrote, but refuses
 * writes and readAll. If its file is missing, it reports itself unhealthy and its stream fails.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ixvevan.labaide.database.exception.DatabaseException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON file store and the streaming JSON store, as a caller builds them. */
class JsonStoreTest {
    @TempDir
    Path dir;

    /**
     * Builds a file-store aide on the given path; the caller closes it, and opening the same path
     * again is how the tests check persistence.
     */
    private DatabaseAide<Hero, UUID> json(Path file) {
        return DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(file.toString()))
                .build();
    }

    @Test
    void everyWriteReachesTheFileAndANewAideReadsItBack() throws Exception {
        // The data subfolder does not exist beforehand, so the store must create it for the file
        // to be readable at the end.
        Path file = dir.resolve("data/heroes.json");
        Hero ada = new Hero("Ada", 3);
        // Bob gets an id up front because batch entries without one are refused, as
        // writesAreValidated shows.
        Hero bob = Hero.withId("Bob", 7);
        try (DatabaseAide<Hero, UUID> aide = json(file)) {
            aide.create(ada);
            // A single create on a hero without an id fills the id in.
            assertNotNull(ada.id);
            aide.createBatch(List.of(bob, Hero.withId("Cy", 5)));
            ada.level = 4;
            aide.update(ada);
            aide.createOrUpdate(Hero.withId("Dee", 1));
            aide.delete(bob);
            // Deleting an id that was never stored is expected to pass without an error.
            aide.deleteById(UUID.randomUUID());
            assertTrue(aide.isHealthy());
        }
        // A fresh aide on the same file shows the writes reached disk, not only the first aide's
        // memory.
        try (DatabaseAide<Hero, UUID> reopened = json(file)) {
            assertEquals(4, reopened.read(ada.id).orElseThrow().level);
            assertTrue(reopened.read(bob.id).isEmpty());
            // Four heroes were created and Bob was deleted; the random-id delete removed nothing.
            // That leaves Ada, Cy and Dee, which is 3.
            assertEquals(3, reopened.readAll().size());
        }
        // Checks the raw file text as well, so Dee's createOrUpdate, an insert here, is shown to
        // be written out.
        assertTrue(Files.readString(file).contains("\"Dee\""));
    }

    @Test
    void writesAreValidated() throws Exception {
        try (DatabaseAide<Hero, UUID> aide = json(dir.resolve("heroes.json"))) {
            Hero ada = Hero.withId("Ada", 3);
            aide.create(ada);
            assertEquals(DatabaseException.ErrorType.DUPLICATE_KEY, assertThrows(DatabaseException.class, () -> aide.create(ada)).getType());
            // A batch that holds an id already stored fails with DUPLICATE_KEY as a whole.
            assertEquals(DatabaseException.ErrorType.DUPLICATE_KEY,
                    assertThrows(DatabaseException.class, () -> aide.createBatch(List.of(Hero.withId("Bob", 1), ada))).getType());
            // A batch entry without an id is a VALIDATION_ERROR, whereas a single create assigns
            // an id itself.
            assertEquals(DatabaseException.ErrorType.VALIDATION_ERROR,
                    assertThrows(DatabaseException.class, () -> aide.createBatch(List.of(new Hero("Cy", 1)))).getType());
            // Updating an id that is not stored fails with ENTITY_NOT_FOUND; it does not insert
            // the hero.
            assertEquals(DatabaseException.ErrorType.ENTITY_NOT_FOUND,
                    assertThrows(DatabaseException.class, () -> aide.update(Hero.withId("Ghost", 1))).getType());
            // Only Ada is stored. Bob came before the duplicate in the failed batch and was not
            // kept, so a failing batch leaves none of its entries behind.
            assertEquals(1, aide.readAll().size());
            // An update with a null id gets a plain IllegalArgumentException rather than a typed
            // DatabaseException.
            assertThrows(IllegalArgumentException.class, () -> aide.update(new Hero("NoId", 1)));
        }
    }

    @Test
    void streamingStoreReadsTheFileAndRefusesWrites() throws Exception {
        Path file = dir.resolve("heroes.json");
        try (DatabaseAide<Hero, UUID> writer = json(file)) {
            // The file store writes the file and is closed before the streaming aide opens it.
            writer.createBatch(List.of(Hero.withId("Ada", 3), Hero.withId("Bob", 7)));
        }
        try (DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .jsonStream(config -> config.setJsonFilePath(file.toString()))
                .build()) {
            try (Stream<Hero> heroes = aide.streamAll()) {
                // The levels are 3 + 7 = 10; the try-with-resources closes the stream even if the
                // sum fails.
                assertEquals(10, heroes.mapToInt(h -> h.level).sum());
            }
            assertTrue(aide.isHealthy());
            assertThrows(UnsupportedOperationException.class, () -> aide.create(Hero.withId("Cy", 1)));
            // readAll is refused as well; whole reads go through streamAll instead.
            assertThrows(UnsupportedOperationException.class, aide::readAll);
        }
    }

    @Test
    void streamingAMissingFileFails() {
        // With maxRetries 0 the failure is immediate, so the test does not wait on any retry
        // delay.
        DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .retry(retry -> retry.setMaxRetries(0))
                .jsonStream(config -> config.setJsonFilePath(dir.resolve("none.json").toString()))
                .build();
        // A missing file makes isHealthy return false rather than throw.
        assertFalse(aide.isHealthy());
        assertEquals(DatabaseException.ErrorType.OPERATION_FAILED, assertThrows(DatabaseException.class, aide::streamAll).getType());
        aide.close();
    }
}
