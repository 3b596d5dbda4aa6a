package in.ixvevan.labaide.logger;

import in.ixvevan.labaide.logger.file.BukkitFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * LoggerAide provides a convenient interface for logging messages to both
 * the Adventure platform logger (ComponentLogger) and an optional
 * Paper-style file logger (java.util.logging.Logger).
 *
 * It allows logging messages formatted with MiniMessage strings and
 * automatically handles the dual output.
 */
public class LoggerAide {

    private final ComponentLogger platformLogger;
    private final Logger fileLogger; // Nullable if file logging is disabled
    private final MiniMessage miniMessage;
    private final Component consolePrefix; // Can be empty

    /**
     * Constructs a new LoggerAide instance based on the provided configuration.
     *
     * @param config The configuration for this logger instance.
     */
    public LoggerAide(LoggerConfig config) {
        // A config built directly rather than through the builder may carry a null MiniMessage, so
        // the default instance fills in.
        this.miniMessage = config.miniMessage() != null ? config.miniMessage() : MiniMessage.miniMessage();
        this.consolePrefix = config.consolePrefix() != null ? config.consolePrefix() : Component.empty();

        // Initialize the Adventure platform logger
        this.platformLogger = ComponentLogger.logger(config.loggerName());

        if (config.fileLoggingEnabled()) {
            // Logger.getLogger returns the same logger for the same name, so instances sharing a
            // loggerName add their handlers to one logger.
            this.fileLogger = Logger.getLogger(config.loggerName() + ".FileLogger");
            // Without this, file records would also reach the parent handlers and appear on the
            // console a second time.
            this.fileLogger.setUseParentHandlers(false); // Prevent logging to the root console logger

            try {
                Path logDir = config.logDirectory();
                // A relative path resolves against the working directory: "logs" becomes
                // <user.dir>/logs.
                if (!logDir.isAbsolute()) {
                    logDir = Path.of(System.getProperty("user.dir")).resolve(logDir);
                }

                if (!Files.exists(logDir)) {
                    Files.createDirectories(logDir);
                }

                // Pattern for log file: e.g., /path/to/logs/%g.log
                // %g will be replaced by a sequential number for rotated files.
                String filePathPattern = logDir.resolve(config.logFileNamePattern()).toString();

                // FileHandler throws IllegalArgumentException for a negative size limit or a count
                // below 1; that exception is not an IOException and escapes the catch below.
                FileHandler fileHandler = new FileHandler(
                        filePathPattern,
                        config.logFileSizeLimitBytes(),
                        config.logFileCount(),
                        true // Append to existing file
                );

                if (config.usePaperStyleFileFormatter()) {
                    fileHandler.setFormatter(new BukkitFormatter(config.loggerName()));
                } else {
                    fileHandler.setFormatter(new SimpleFormatter());
                }

                // The logger level filters records before any handler sees them, so both levels
                // are set to the same value; at INFO, debug output (FINE) never reaches the file.
                fileHandler.setLevel(config.fileLogLevel());
                this.fileLogger.addHandler(fileHandler);
                this.fileLogger.setLevel(config.fileLogLevel());

            } catch (IOException e) {
                // Reported on the console before rethrowing, because construction fails and no
                // file logger exists to record the cause.
                this.platformLogger.error(this.consolePrefix.append(Component.text("Failed to initialize file logger: " + e.getMessage())), e);
                throw new RuntimeException("Failed to initialize file logger for LoggerAide", e);
            }
        } else {
            this.fileLogger = null;
        }
    }

    /**
     * Logs an informational message.
     * The message is logged to both the console (via Adventure ComponentLogger)
     * and the file (if enabled, via java.util.logging.Logger).
     *
     * @param message The component to log.
     */
    public void info(Component message) {
        // The prefix goes only to the console; the file receives the plain-text message without
        // prefix or styling.
        platformLogger.info(consolePrefix.append(message));
        if (fileLogger != null) {
            fileLogger.info(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    public void warn(Component message) {
        platformLogger.warn(consolePrefix.append(message));
        if (fileLogger != null) {
            fileLogger.warning(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    public void error(Component message) {
        platformLogger.error(consolePrefix.append(message));
        if (fileLogger != null) {
            fileLogger.severe(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    public void error(Component message, Throwable throwable) {
        platformLogger.error(consolePrefix.append(message), throwable);
        if (fileLogger != null) {
            fileLogger.log(Level.SEVERE, PlainTextComponentSerializer.plainText().serialize(message), throwable);
        }
    }

    public void debug(Component message) {
        platformLogger.debug(consolePrefix.append(message));
        if (fileLogger != null) {
            fileLogger.fine(PlainTextComponentSerializer.plainText().serialize(message));
        }
    }

    public void debug(Component message, Throwable throwable) {
        platformLogger.debug(consolePrefix.append(message), throwable);
        if (fileLogger != null) {
            fileLogger.log(Level.FINE, PlainTextComponentSerializer.plainText().serialize(message), throwable);
        }
    }

    // String-based logging methods (parse MiniMessage first)
    public void info(String message, Object... args) {
        // Formatting runs before MiniMessage parsing, so argument text containing tags is parsed
        // as markup, and a literal percent sign must be written as %%.
        info(miniMessage.deserialize(String.format(message, args)));
    }

    public void warn(String message, Object... args) {
        warn(miniMessage.deserialize(String.format(message, args)));
    }

    public void error(String message, Object... args) {
        error(miniMessage.deserialize(String.format(message, args)));
    }

    /**
     * A Throwable passed right after the message selects this overload instead of treating it as a
     * format argument.
     */
    public void error(String message, Throwable throwable, Object... args) {
        error(miniMessage.deserialize(String.format(message, args)), throwable);
    }

    public void debug(String message, Object... args) {
        debug(miniMessage.deserialize(String.format(message, args)));
    }

    public void debug(String message, Throwable throwable, Object... args) {
        debug(miniMessage.deserialize(String.format(message, args)), throwable);
    }

    /**
     * Closes any file handlers associated with this logger.
     * Should be called when the logging is no longer needed, e.g., on plugin disable.
     */
    public void close() {
        // Handlers are closed but stay attached to the named logger.
        if (fileLogger != null) {
            for (Handler handler : fileLogger.getHandlers()) {
                try {
                    handler.close();
                } catch (SecurityException e) {
                    // Report this failure to the console
                    platformLogger.warn(consolePrefix.append(Component.text("SecurityException while closing file log handler: " + e.getMessage())));
                }
            }
        }
    }
}
