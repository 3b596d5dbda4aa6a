/*
 * Checks LoggerAide built from LoggerConfig. Console lines go to System.err with the prefix, with
 * MiniMessage tags stripped and printf-style arguments filled. The optional file log receives
 * lines without the prefix, in BukkitFormatter or java.util.logging SimpleFormatter form. The file
 * is filtered by its own level and rotated by size and count. Tests that write files call close
 * before reading them.
 */
package in.ixvevan.labaide.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LoggerAide's console and file output, as a plugin builds it. */
class LoggerAideTest {
    @TempDir
    Path dir;

    /**
     * A shared builder with a console prefix and file logging on, so file tests can check the
     * prefix stays out of the file.
     */
    private static LoggerConfig.Builder fileConfig(String name, Path logs) {
        return LoggerConfig.builder(name, logs).consolePrefix(Component.text("[Prefix] ")).fileLoggingEnabled(true);
    }

    @Test
    void consoleGetsEveryLevelAfterThePrefix() {
        PrintStream console = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Console output goes to System.err, so it is swapped for a buffer and restored in finally
        // even if logging throws.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            LoggerAide logger = new LoggerAide(LoggerConfig.builder("ConsoleTest", dir).consolePrefix(Component.text("[Shop] ")).build());
            logger.info("<green>Sold %d items</green>", 3);
            logger.warn(Component.text("Stock low"));
            logger.error("Payment failed", new IllegalStateException("card declined"));
            logger.debug("<gray>Cart %s", "#42");
        } finally {
            System.setErr(console);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        // Each console line reads LEVEL name - prefix message; <green> is dropped and %d is
        // filled.
        assertTrue(output.contains("INFO ConsoleTest - [Shop] Sold 3 items"), output);
        assertTrue(output.contains("WARN ConsoleTest - [Shop] Stock low"), output);
        assertTrue(output.contains("ERROR ConsoleTest - [Shop] Payment failed"), output);
        // The throwable's stack trace follows the error line.
        assertTrue(output.contains("java.lang.IllegalStateException: card declined"), output);
        assertTrue(output.contains("DEBUG ConsoleTest - [Shop] Cart #42"), output);
        // Without fileLoggingEnabled, no log file appears.
        assertFalse(Files.exists(dir.resolve("labaide-0.log")));
    }

    @Test
    void fileGetsPlainLinesAtOrAboveItsLevelWithoutThePrefix() throws Exception {
        // fileLogLevel WARNING keeps the info line out of the file.
        LoggerAide logger = new LoggerAide(fileConfig("FileTest", dir.resolve("logs")).fileLogLevel(Level.WARNING).build());
        logger.info("<red>not written");
        // %% formats to a single percent sign.
        logger.warn("<yellow>Disk at %d%%", 91);
        logger.error("Save failed", new IOException("disk full"));
        // close flushes and releases the file before it is read.
        logger.close();
        List<String> lines = Files.readAllLines(dir.resolve("logs/labaide-0.log"));
        // warn maps to WARNING and error to SEVERE in the file lines.
        assertTrue(lines.getFirst().matches("\\[\\d\\d:\\d\\d:\\d\\d WARNING]: \\[FileTest] Disk at 91%"), lines.getFirst());
        assertTrue(lines.get(1).matches("\\[\\d\\d:\\d\\d:\\d\\d SEVERE]: \\[FileTest] Save failed"), lines.get(1));
        // The stack trace's lines follow the message line.
        assertEquals("java.io.IOException: disk full", lines.get(2));
        assertTrue(lines.get(3).startsWith("\tat "));
        assertTrue(lines.stream().noneMatch(line -> line.contains("not written") || line.contains("[Prefix]")));
    }

    @Test
    void simpleFormatterRelativeDirectoryAndCustomName() throws Exception {
        // A relative directory under target, made unique per run with nanoTime.
        Path relative = Path.of("target", "relative-logs-" + System.nanoTime());
        LoggerAide logger = new LoggerAide(fileConfig("SimpleTest", relative).usePaperStyleFileFormatter(false)
                .logFileNamePattern("shop-%g.log").fileLogLevel(Level.FINE).build());
        logger.debug("Cart %s", "#7");
        logger.close();
        // The relative directory is resolved against the working directory.
        Path file = Path.of(System.getProperty("user.dir")).resolve(relative).resolve("shop-0.log");
        List<String> lines = Files.readAllLines(file);
        // SimpleFormatter's default layout puts a date and source line first, so the message is
        // the second line.
        assertEquals("FINE: Cart #7", lines.get(1));
    }

    @Test
    void filesRotateBySizeAndCount() throws Exception {
        // Files are capped at 200 bytes and two are kept: 20 lines overflow them, the oldest lines
        // rotate out and no third file exists.
        LoggerAide logger = new LoggerAide(fileConfig("RotateTest", dir).logFileSizeLimitBytes(200).logFileCount(2).build());
        for (int i = 0; i < 20; i++) {
            logger.info("line number %d of the rotation test", i);
        }
        logger.close();
        // Only the two newest files are kept; the oldest lines have rotated out.
        String kept = Files.readString(dir.resolve("labaide-0.log")) + Files.readString(dir.resolve("labaide-1.log"));
        assertTrue(kept.contains("line number 19 "));
        assertFalse(kept.contains("line number 0 "));
        assertFalse(Files.exists(dir.resolve("labaide-2.log")));
    }

    @Test
    void badSizesCountsAndMissingValuesAreRefused() {
        // A count of 0 and a negative size throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new LoggerAide(fileConfig("BadCount", dir).logFileCount(0).build()));
        assertThrows(IllegalArgumentException.class, () -> new LoggerAide(fileConfig("BadSize", dir).logFileSizeLimitBytes(-1).build()));
        // A null name or directory fails as soon as the builder is made.
        assertThrows(NullPointerException.class, () -> LoggerConfig.builder(null, dir));
        assertThrows(NullPointerException.class, () -> LoggerConfig.builder("NoDir", null));
        // The constructor also rejects nulls when called directly.
        assertThrows(NullPointerException.class, () -> new LoggerConfig("NoPattern", Component.empty(), null, true, dir, null, 1, 1, true, Level.INFO));
        assertThrows(NullPointerException.class, () -> new LoggerConfig("NoLevel", Component.empty(), null, false, null, null, 1, 1, true, null));
    }
}
