/*
 * Holds a static log level that setLevel changes. log itself discards every message, so the level
 * has no visible effect on output.
 */
package com.synonex.filemaker;

/**
 * Classes that wish to log messages do so using these methods.
 */
public class Logger {
    public static final int LOG_OFF = 0;
    public static final int LOG_NORMAL = 1;
    public static final int LOG_WARNINGS = 2;
    public static final int LOG_TRACE = 3;
    public static final String[] LEVEL_NAMES = {"LOG_OFF", "LOG_NORMAL", "LOG_WARNINGS", "LOG_TRACE"};

    private static int level = LOG_OFF;
    private static String LOG_TAG = "Logger";

    public static void log(Object src, String message) {
    }

    static final int getLevel() {
        return level;
    }

    static final void setLevel(Object src, int level) {
        // Values outside LOG_OFF to LOG_TRACE are ignored, which keeps the LEVEL_NAMES lookup in
        // bounds.
        if (level < 0 || level > LOG_TRACE) return;
        log(LOG_TAG, src.toString() + " setting log level to " + LEVEL_NAMES[level]);
        Logger.level = level;
    }
}
