package com.belvomex.capture.android;

import android.content.Context;

import com.belvomex.tools.jewel.JewelUtils;

import java.util.logging.Logger;

/**
 * The scanner SDK's entry as the program uses it: Capture.builder(context).enableLogging(b).build().
 * The SDK's SocketCam part, which would run on top of it, stays out of the build (see README);
 * what build() sets up is the SDK's logging: enabled, the records of the "com.belvomex" loggers
 * reach logcat through com.belvomex.tools.jewel.AndroidHandler; disabled, they are dropped.
 */
public final class Capture {

    // Held here so the configured logger is not collected and its set-up lost.
    private static final Logger LOGGER = Logger.getLogger("com.belvomex");

    private Capture() {
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    /** Collects the set-up; build() applies it. */
    public static final class Builder {
        /**
         * Without enableLogging, build() switches the SDK's loggers off.
         */
        private boolean logging = false;

        private Builder(Context context) {
        }

        public Builder enableLogging(boolean enable) {
            logging = enable;
            return this;
        }

        /**
         * Each build() sets up the shared "com.belvomex" logger again, so the latest builder's
         * enableLogging holds for the whole SDK. The context given to builder() is not kept.
         */
        public Capture build() {
            JewelUtils.androidLogging(LOGGER, logging);
            return new Capture();
        }
    }
}
