package com.belvomex.tools.jewel;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the scanner SDK's java.util.logging set-up: the Android priority for a logging
 * level, and the AndroidHandler that sends a logger's records to logcat.
 */
public final class JewelUtils {

    private JewelUtils() {}

    /**
     * Maps a java.util.logging level to an android.util.Log priority: SEVERE is ERROR, WARNING is
     * WARN, INFO is INFO, CONFIG and FINE are DEBUG, anything lower is VERBOSE.
     */
    public static int priorityFromLevel(Level level) {
        final int value = level.intValue();
        // Compares intValue, so a custom level falls into the band below it. For example, 850
        // (between INFO 800 and WARNING 900) maps to INFO, and FINER (400) maps to VERBOSE.
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        }
        if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        }
        if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        }
        if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    /**
     * With enable, every record of the logger (and of the loggers below it) goes to logcat
     * through one AndroidHandler and nowhere else; without, the logger is silent.
     */
    public static void androidLogging(Logger logger, boolean enable) {
        // Existing AndroidHandlers are removed first, so calling this twice with enable leaves one
        // handler and each record reaches logcat once, not twice.
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof AndroidHandler) {
                logger.removeHandler(handler);
            }
        }
        if (enable) {
            logger.addHandler(new AndroidHandler());
        }
        // Parent handlers are off, so records never also reach the root logger's handlers. With
        // enable false, level OFF drops every record.
        logger.setUseParentHandlers(false);
        logger.setLevel(enable ? Level.ALL : Level.OFF);
    }
}
