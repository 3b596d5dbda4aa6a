package in.ixvevan.labaide.logger.example;

import in.ixvevan.labaide.logger.LoggerAide;
import in.ixvevan.labaide.logger.LoggerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

/**
 * Logs a few lines at several levels to the console with a prefix and to a log file, then prints
 * the file's lines back.
 */
public final class LoggerExample {

    public static void main(String[] args) throws Exception {
        // The console binding shows every level; the file keeps INFO and above.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "debug");
        Path logs = Files.createTempDirectory("logger-example");
        LoggerAide logger = new LoggerAide(LoggerConfig.builder("ShopPlugin", logs)
                .consolePrefix(Component.text("[Shop] "))
                .fileLoggingEnabled(true)
                .fileLogLevel(Level.INFO)
                .build());
        logger.info("<green>Shop opened with %d items</green>", 12);
        logger.debug("Loaded prices from %s", "prices.yml");
        logger.warn("<yellow>Item <bold>%s</bold> is almost sold out", "Diamond Sword");
        logger.error("Could not save the ledger", new IllegalStateException("disk is read-only"));
        logger.close();

        Path file = logs.resolve("labaide-0.log");
        System.out.println();
        System.out.println("Lines in " + file + ":");
        Files.readAllLines(file).forEach(System.out::println);
    }
}
