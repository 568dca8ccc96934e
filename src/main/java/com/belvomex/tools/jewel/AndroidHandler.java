package com.belvomex.tools.jewel;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Handler} to send java logging messages to the Android
 * logging system.
 *
 */

@SuppressWarnings("UtilityClass")
final class AndroidHandler extends Handler {

    /**
     * The log tag max length.
     */
    private static final int TAG_MAX_LENGTH = 23;

    @Override
    public void close() throws SecurityException {
        // do nothing
    }

    @Override
    public void flush() {
        // do nothing
    }

    @Override
    public void publish(LogRecord record) {
        // The inherited level and filter are honored; null records are dropped.
        if (record != null && super.isLoggable(record)) {
            final String tag = tagFromLoggerName(record.getLoggerName());
            // The java.util.logging level is mapped to an Android priority before printing.
            final int priority = JewelUtils.priorityFromLevel(record.getLevel());
            android.util.Log.println(priority, tag, record.getMessage());
            // The stack trace is printed as a separate entry with the same priority and tag.
            if (record.getThrown() != null) {
                android.util.Log.println(priority,
                        tag, android.util.Log.getStackTraceString(record.getThrown()));
            }
        }
    }

    /**
     * Derives the log tag from the logger name.
     * The tag is the logger name if the length of the logger name
     * is at most the maximum log tag length. Otherwise, the tag is the
     * last characters of the logger name. For example:
     * a logger name com.belvomex.this.is._a_really_long_logger_name
     * has more than 23 characters. The tag is then
     * really_long_logger_name with exactly 23 characters.
     *
     * @param loggerName the logger name.
     * @return a log tag derived from the logger name.
     */
    @Nonnull
    private String tagFromLoggerName(@Nullable final String loggerName) {
        // A null logger name gives an empty tag instead of throwing.
        if (loggerName == null) {
            return "";
        }
        // Keeps the last 23 characters, the end of the name usually being the most specific part;
        // e.g. a 30 character name drops its first 7.
        return loggerName.length() > TAG_MAX_LENGTH ?
                loggerName.substring(loggerName.length() - TAG_MAX_LENGTH, loggerName.length()) :
                loggerName;
    }

}
