/*
 * A runnable demo that puts the same three heroes through each handler in turn and prints what it
 * reads back. The JSON file store writes heroes.json, and the streaming store then reads that
 * file, so the streaming step depends on the JSON step having run first. SQLite is reached through
 * the ORM handler, and an in-process mongo-java-server on a free local port through the ODM
 * handler. Every file goes into a new temporary folder whose path is printed; the demo does not
 * delete it.
 */
package in.ixvevan.labaide.database.example;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import in.ixvevan.labaide.database.DatabaseAide;
import in.ixvevan.labaide.database.DatabaseBuilder;
import in.ixvevan.labaide.database.Hero;
import in.ixvevan.labaide.database.query.Direction;
import in.ixvevan.labaide.database.query.Operator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stores, queries and reads back a few heroes through each handler: a JSON file, the same file
 * streamed, SQLite through ORM, and mongo-java-server (MongoDB's stand-in) through ODM.
 */
public final class DatabaseExample {

    public static void main(String[] args) throws Exception {
        // Set before any handler is built, so the logger reads the warn level when it starts.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        Path dir = Files.createTempDirectory("database-example");
        System.out.println("Data folder: " + dir);

        Path jsonFile = dir.resolve("heroes.json");
        try (DatabaseAide<Hero, UUID> json = DatabaseBuilder.builder(Hero.class, UUID.class)
                .json(config -> config.setJsonFilePath(jsonFile.toString())).build()) {
            show("JSON", json);
        }
        // The aide and its stream are opened in one try, so they close in reverse order: the
        // stream first, then the aide.
        try (DatabaseAide<Hero, UUID> stream = DatabaseBuilder.builder(Hero.class, UUID.class)
                .jsonStream(config -> config.setJsonFilePath(jsonFile.toString())).build();
             Stream<Hero> heroes = stream.streamAll()) {
            System.out.println("Streaming JSON: " + heroes.map(DatabaseExample::describe).toList());
        }
        try (DatabaseAide<Hero, UUID> orm = DatabaseBuilder.builder(Hero.class, UUID.class)
                .orm(config -> config.setJdbcUrl("jdbc:sqlite:" + dir.resolve("heroes.db"))).build()) {
            show("ORM (SQLite)", orm);
        }
        MongoServer server = new MongoServer(new MemoryBackend());
        // Port 0 makes the server take any free port; the connection string below reports the one
        // it bound.
        server.bind("127.0.0.1", 0);
        // uuidRepresentation=standard gives the driver a way to encode the UUID ids.
        try (DatabaseAide<Hero, UUID> odm = DatabaseBuilder.builder(Hero.class, UUID.class)
                .odm(config -> config.setMongoUri(server.getConnectionString() + "/?uuidRepresentation=standard").setDbName("example"))
                .build()) {
            show("ODM (mongo-java-server)", odm);
        } finally {
            server.shutdownNow();
        }
    }

    private static void show(String handler, DatabaseAide<Hero, UUID> aide) throws Exception {
        Hero ada = new Hero("Ada", 3);
        // The ids are set by hand before create because the ORM and ODM stores need them.
        ada.id = UUID.randomUUID();
        aide.create(ada);
        for (Hero hero : List.of(new Hero("Bob", 7), new Hero("Cy", 5))) {
            hero.id = UUID.randomUUID();
            aide.create(hero);
        }
        ada.level = 9;
        // Level 9 puts Ada first in the descending query: Ada 9, Bob 7, Cy 5.
        aide.update(ada);
        List<Hero> strong = aide.query().where("level", Operator.GREATER_THAN, 4).orderBy("level", Direction.DESC).execute();
        // All three heroes have a level above 4, and the count with no conditions is 3.
        System.out.println(handler + ": read back " + describe(aide.read(ada.id).orElseThrow())
                + "; level > 4, highest first: " + strong.stream().map(DatabaseExample::describe).toList()
                + "; count " + aide.query().count() + "; healthy " + aide.isHealthy());
    }

    private static String describe(Hero hero) {
        // For example, Ada after the update prints as "Ada (level 9)".
        return hero.name + " (level " + hero.level + ")";
    }
}
