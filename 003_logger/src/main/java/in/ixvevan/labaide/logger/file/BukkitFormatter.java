package in.ixvevan.labaide.logger.file;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats file log records the way the server console prints them:
 * {@code [HH:mm:ss LEVEL]: [loggerName] message}, one line a record, then the stack trace of the
 * record's throwable when it has one.
 */
public class BukkitFormatter extends Formatter {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private final String loggerName;

    public BukkitFormatter(String loggerName) {
        this.loggerName = loggerName;
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder()
                .append('[').append(TIME.format(record.getInstant()))
                .append(' ').append(record.getLevel().getName()).append("]: [")
                .append(loggerName).append("] ")
                .append(formatMessage(record))
                .append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
