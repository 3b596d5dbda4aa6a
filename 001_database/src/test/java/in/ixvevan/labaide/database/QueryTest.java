/*
 * Runs one shared set of query checks against the JSON file store and the in-memory store; OrmTest
 * runs the same checks on SQLite. checkQueries loads four heroes into an empty aide and asserts
 * the result of each Operator, of two ANDed conditions, of ordering with limit and offset, and of
 * count. Results of queries without orderBy are sorted by name before they are compared. The JSON
 * test adds a hero with a null name to show how IN and NOT_IN treat null.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import in.ixvevan.labaide.database.config.DatabaseConfig;
import in.ixvevan.labaide.database.query.Direction;
import in.ixvevan.labaide.database.query.Operator;
import in.ixvevan.labaide.database.query.QueryBuilder;
import in.ixvevan.labaide.database.strategy.InMemoryStrategy;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queries over the JSON file store, the in-memory store and SQLite, with each Operator. */
class QueryTest {
    @TempDir
    Path dir;

    /** Fills the aide with Ada 3, Bob 7, Cy 5 and Dee 7, then checks every operator and clause. */
    static void checkQueries(DatabaseAide<Hero, UUID> aide) throws Exception {
        // The aide must be empty, since the counts below assume exactly these four. The ids are
        // set beforehand because batch entries need one.
        aide.createBatch(List.of(Hero.withId("Ada", 3), Hero.withId("Bob", 7), Hero.withId("Cy", 5), Hero.withId("Dee", 7)));
        // where with only a value tests equality: the heroes at level 7 are Bob and Dee.
        assertEquals(List.of("Bob", "Dee"), sortedNames(aide.query().where("level", 7)));
        assertEquals(List.of("Ada", "Cy"), sortedNames(aide.query().where("level", Operator.NOT_EQUALS, 7)));
        // GREATER_THAN 5 leaves out Cy at exactly 5, while GREATER_THAN_OR_EQUAL on the next line
        // includes her.
        assertEquals(List.of("Bob", "Dee"), sortedNames(aide.query().where("level", Operator.GREATER_THAN, 5)));
        assertEquals(List.of("Bob", "Cy", "Dee"), sortedNames(aide.query().where("level", Operator.GREATER_THAN_OR_EQUAL, 5)));
        assertEquals(List.of("Ada"), sortedNames(aide.query().where("level", Operator.LESS_THAN, 5)));
        assertEquals(List.of("Ada", "Cy"), sortedNames(aide.query().where("level", Operator.LESS_THAN_OR_EQUAL, 5)));
        // In a LIKE pattern, % stands for any run of characters, so "A%" matches names starting
        // with A.
        assertEquals(List.of("Ada"), sortedNames(aide.query().where("name", Operator.LIKE, "A%")));
        // Zed is in the list but not stored, so it adds nothing to the result.
        assertEquals(List.of("Ada", "Cy"), sortedNames(aide.query().where("name", Operator.IN, List.of("Ada", "Cy", "Zed"))));
        assertEquals(List.of("Bob", "Dee"), sortedNames(aide.query().where("name", Operator.NOT_IN, List.of("Ada", "Cy"))));
        // Two conditions are ANDed.
        assertEquals(List.of("Dee"), sortedNames(aide.query().where("level", 7).where("name", Operator.LIKE, "D%")));

        // By name descending the order is Dee, Cy, Bob, Ada. Offset 1 skips Dee and limit 2 keeps
        // Cy and Bob.
        assertEquals(List.of("Cy", "Bob"), names(aide.query().orderBy("name", Direction.DESC).limit(2).offset(1)));
        // By level ascending the order is Ada 3, Cy 5, then Bob and Dee tied at 7. The limit of 2
        // stops before the tie, so how ties sort does not matter.
        assertEquals(List.of("Ada", "Cy"), names(aide.query().orderBy("level", Direction.ASC).limit(2)));
        assertEquals(4, aide.query().count());
        assertEquals(2, aide.query().where("level", 7).count());
    }

    /**
     * Keeps the order the query returned, for the checks that use orderBy.
     */
    static List<String> names(QueryBuilder<Hero> query) throws Exception {
        return query.execute().stream().map(hero -> hero.name).toList();
    }

    /**
     * Sorting makes unordered results compare the same on every store.
     */
    private static List<String> sortedNames(QueryBuilder<Hero> query) throws Exception {
        return names(query).stream().sorted().toList();
    }

    @Test
    void jsonFileStore() throws Exception {
        try (DatabaseAide<Hero, UUID> aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(dir.resolve("heroes.json").toString()))
                .build()) {
            checkQueries(aide);
            // A null field matches IN only where the list holds null, as EQUALS treats null.
            aide.create(Hero.withId(null, 1));
            assertEquals(List.of("Ada", "Cy"), sortedNames(aide.query().where("name", Operator.IN, List.of("Ada", "Cy"))));
            // NOT_IN counts Bob, Dee and the null-named hero, 3 in all, so a null field counts as
            // not in a list that holds no null.
            assertEquals(3, aide.query().where("name", Operator.NOT_IN, List.of("Ada", "Cy")).count());
        }
    }

    @Test
    void inMemoryStoreDoesCrudAndQueries() throws Exception {
        // The strategy gets the id field and its type directly. The aide comes from its
        // constructor with a default config and a single-thread executor, not from the builder.
        InMemoryStrategy<Hero, UUID> strategy = new InMemoryStrategy<>(Hero.class.getDeclaredField("id"), UUID.class);
        try (DatabaseAide<Hero, UUID> aide = new DatabaseAide<>(Hero.class, UUID.class, new DatabaseConfig(), strategy,
                Executors.newSingleThreadExecutor())) {
            Hero ada = new Hero("Ada", 1);
            // create fills in ada.id, which the read below uses.
            aide.create(ada);
            ada.level = 2;
            aide.update(ada);
            assertEquals(2, aide.read(ada.id).orElseThrow().level);
            aide.deleteById(ada.id);
            // The store is empty again before checkQueries, which needs exactly its own four
            // heroes.
            assertEquals(List.of(), aide.readAll());
            checkQueries(aide);
        }
    }
}
