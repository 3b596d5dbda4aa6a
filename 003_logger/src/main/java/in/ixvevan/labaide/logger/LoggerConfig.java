package in.ixvevan.labaide.logger;

import java.nio.file.Path;
import java.util.Objects;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Immutable settings for one LoggerAide; the compact constructor rejects missing required values
 * at construction.
 */
public record LoggerConfig(
        // Required for ComponentLogger
        String loggerName, // Used for both ComponentLogger and part of the file logger name

        // Prefix for console messages
        Component consolePrefix,
        MiniMessage miniMessage, // For parsing string inputs of the String-based log methods

        // File logging settings
        boolean fileLoggingEnabled,
        Path logDirectory, // Path to the directory where log files will be stored.
        String logFileNamePattern, // e.g., "my-plugin-%g.log"
        int logFileSizeLimitBytes, // Max size for a single log file before rotation
        int logFileCount, // Max number of log files to keep
        boolean usePaperStyleFileFormatter, // Whether to use a Paper-like format for file logs
        Level fileLogLevel // Minimum level for logs to be written to the file
) {

    public LoggerConfig {
        Objects.requireNonNull(loggerName, "loggerName cannot be null");
        Objects.requireNonNull(consolePrefix, "consolePrefix cannot be null");
        // Directory and file name pattern are required only when file logging is on; the builder
        // always requires a directory regardless.
        if (fileLoggingEnabled) {
            Objects.requireNonNull(logDirectory, "logDirectory cannot be null if file logging is enabled");
            Objects.requireNonNull(logFileNamePattern, "logFileNamePattern cannot be null if file logging is enabled");
        }
        Objects.requireNonNull(fileLogLevel, "fileLogLevel cannot be null");
    }

    /**
     * Both arguments are mandatory here even if file logging stays disabled.
     */
    public static Builder builder(String loggerName, Path logDirectory) {
        return new Builder(loggerName, logDirectory);
    }

    public static class Builder {
        private final String loggerName;
        private final Path logDirectory;
        private Component consolePrefix = Component.empty();
        private MiniMessage miniMessage = MiniMessage.miniMessage();
        /**
         * Off by default, so a built config logs to the console only until this is enabled.
         */
        private boolean fileLoggingEnabled = false;
        /**
         * FileHandler replaces %g with the generation number, giving labaide-0.log, labaide-1.log
         * and so on.
         */
        private String logFileNamePattern = "labaide-%g.log";
        /**
         * 5 * 1024 * 1024 = 5,242,880 bytes per file; a limit of 0 means FileHandler never
         * rotates.
         */
        private int logFileSizeLimitBytes = 5 * 1024 * 1024; // 5MB
        /**
         * With the defaults, at most 3 files of about 5 MB, roughly 15 MB on disk.
         */
        private int logFileCount = 3;
        private boolean usePaperStyleFileFormatter = true;
        private Level fileLogLevel = Level.INFO; // Default to INFO for file

        public Builder(String loggerName, Path logDirectory) {
            this.loggerName = Objects.requireNonNull(loggerName, "loggerName cannot be null");
            this.logDirectory = Objects.requireNonNull(logDirectory, "logDirectory cannot be null");
        }

        public Builder consolePrefix(Component consolePrefix) {
            this.consolePrefix = Objects.requireNonNull(consolePrefix);
            return this;
        }

        public Builder miniMessage(MiniMessage miniMessage) {
            this.miniMessage = Objects.requireNonNull(miniMessage);
            return this;
        }

        public Builder fileLoggingEnabled(boolean fileLoggingEnabled) {
            this.fileLoggingEnabled = fileLoggingEnabled;
            return this;
        }

        public Builder logFileNamePattern(String logFileNamePattern) {
            this.logFileNamePattern = Objects.requireNonNull(logFileNamePattern);
            return this;
        }

        /**
         * No range check here; invalid sizes or counts surface only when LoggerAide builds the
         * FileHandler.
         */
        public Builder logFileSizeLimitBytes(int logFileSizeLimitBytes) {
            this.logFileSizeLimitBytes = logFileSizeLimitBytes;
            return this;
        }

        public Builder logFileCount(int logFileCount) {
            this.logFileCount = logFileCount;
            return this;
        }

        public Builder usePaperStyleFileFormatter(boolean usePaperStyleFileFormatter) {
            this.usePaperStyleFileFormatter = usePaperStyleFileFormatter;
            return this;
        }

        public Builder fileLogLevel(Level fileLogLevel) {
            this.fileLogLevel = Objects.requireNonNull(fileLogLevel);
            return this;
        }

        public LoggerConfig build() {
            return new LoggerConfig(
                    loggerName,
                    consolePrefix,
                    miniMessage,
                    fileLoggingEnabled,
                    logDirectory,
                    logFileNamePattern,
                    logFileSizeLimitBytes,
                    logFileCount,
                    usePaperStyleFileFormatter,
                    fileLogLevel
            );
        }
    }
}
