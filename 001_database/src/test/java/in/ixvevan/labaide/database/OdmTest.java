/*
 * Runs the ODM handler against mongo-java-server's in-memory backend. Before each test it starts
 * the server on a free local port and builds a fresh aide on its connection string; after each
 * test it closes the aide and stops the server. The tests cover CRUD and queries, and what happens
 * to the aide's work inside an open transaction on a server without sessions. They also check the
 * health check after the server stops, and an OdmStrategy built directly over a caller's own
 * Morphia datastore.
 */
package in.ixvevan.labaide.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import dev.morphia.Morphia;

import in.ixvevan.labaide.database.exception.DatabaseException;
import in.ixvevan.labaide.database.query.Direction;
import in.ixvevan.labaide.database.query.Operator;
import in.ixvevan.labaide.database.strategy.OdmStrategy;
import in.ixvevan.labaide.database.transaction.Transaction;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ODM handler against mongo-java-server, MongoDB's stand-in, on 127.0.0.1. */
class OdmTest {
    private MongoServer server;
    private String uri;
    private DatabaseAide<Hero, UUID> aide;

    @BeforeEach
    void start() {
        server = new MongoServer(new MemoryBackend());
        // Port 0 lets the operating system pick a free port; getConnectionString then reports the
        // port actually bound.
        server.bind("127.0.0.1", 0);
        // UUID ids need a representation; a short selection timeout lets the health check fail fast.
        uri = server.getConnectionString() + "/?uuidRepresentation=standard&serverSelectionTimeoutMS=1000";
        // With no retries, failing calls surface at once, so the session and health tests do not
        // wait on any retry delay.
        aide = DatabaseBuilder.builder(Hero.class, UUID.class)
                .odm(odm -> odm.setMongoUri(uri).setDbName("game"))
                .retry(retry -> retry.setMaxRetries(0))
                .build();
    }

    @AfterEach
    void stop() {
        aide.close();
        server.shutdownNow();
    }

    @Test
    void storesQueriesAndDeletesDocuments() throws Exception {
        Hero ada = Hero.withId("Ada", 3);
        aide.create(ada);
        aide.createBatch(List.of(Hero.withId("Bob", 7), Hero.withId("Cy", 5)));
        assertEquals("Ada", aide.read(ada.id).orElseThrow().name);

        ada.level = 9;
        aide.update(ada);
        // After the update the levels are Ada 9, Bob 7 and Cy 5. All exceed 4, and DESC order
        // gives Ada, Bob, Cy.
        List<Hero> strong = aide.query().where("level", Operator.GREATER_THAN, 4).orderBy("level", Direction.DESC).execute();
        assertEquals(List.of("Ada", "Bob", "Cy"), strong.stream().map(h -> h.name).toList());
        // IN matches the names Ada and Cy, so the count is 2.
        assertEquals(2, aide.query().where("name", Operator.IN, List.of("Ada", "Cy")).count());

        aide.deleteById(ada.id);
        assertTrue(aide.read(ada.id).isEmpty());
        // Bob and Cy remain after Ada is deleted by id.
        assertEquals(2, aide.readAll().size());
        assertTrue(aide.isHealthy());
    }

    @Test
    void theAidesWorkGoesIntoTheOpenTransaction() throws Exception {
        try (Transaction transaction = aide.beginTransaction()) {
            // mongo-java-server has no sessions, so the driver refuses work sent in one.
            DatabaseException refused = assertThrows(DatabaseException.class, () -> aide.create(Hero.withId("Ada", 3)));
            // The refusal proves the aide sent its create inside the open transaction's session.
            // The message checked comes from the driver error wrapped as the cause.
            assertTrue(refused.getCause().getMessage().contains("doesn't support sessions"));
            transaction.rollback();
        }
        try (Transaction transaction = aide.beginTransaction()) {
            // Committing an empty transaction succeeds, because no work was sent through the
            // session.
            transaction.commit();
        }
        // Once the transactions are closed, plain creates succeed again, so the aide no longer
        // routes calls through them.
        Hero bob = Hero.withId("Bob", 7);
        aide.create(bob);
        assertEquals("Bob", aide.read(bob.id).orElseThrow().name);
    }

    @Test
    void healthCheckFailsOnceTheServerIsGone() {
        // The 1000 ms server selection timeout in the URI bounds how long isHealthy waits before
        // it returns false.
        server.shutdownNow();
        assertFalse(aide.isHealthy());
    }

    @Test
    void aStrategyOverTheCallersOwnDatastoreIsHealthyAndBeginsTransactions() throws Exception {
        // The test owns the client and closes it; the strategy receives only a Morphia datastore
        // built over it.
        try (MongoClient client = MongoClients.create(uri)) {
            OdmStrategy<Hero, UUID> strategy = new OdmStrategy<>(Morphia.createDatastore(client, "game"), Hero.class);
            assertTrue(strategy.healthCheck());
            // Beginning and rolling back an empty transaction succeeds even though the server has
            // no sessions.
            try (Transaction transaction = strategy.beginTransaction()) {
                transaction.rollback();
            }
        }
    }
}
